package com.bradato.siteharvester.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression whose replaceAll supports character escapes
 * and case conversions of captured groups in the replacement string.
 */
public class AdvancedPattern { 
  private Pattern pattern;
  
  /**
   * Construct a new AdvancedPattern object
   * @param regex to compile
   * @see Pattern#compile(String)
   */
  public AdvancedPattern(String regex) {
    pattern = Pattern.compile(regex);
  }

  /**
   * Replaces every subsequence of the input sequence that matches the pattern with the given replacement string.
   *
   * <p> Characters that are not part of any match
   * are appended directly to the result string; each match is replaced in
   * the result by the replacement string.
   * 
   * <p> A backslash followed by u and four hex digits is replaced with that Unicode character.
   *  \n, \t will replace the appropriate characters
   *  $0-$9+ will be replaced with their corresponding capture groups, if they exist
   *  $Ln converts group n to lower case
   *  $Un converts group n to upper case
   *  $tn title-cases the first word of group n
   *  $Tn title-cases every word of group n
   *  other \ and $ escapes will allow those characters to appear without being replaced
   *
   * @param input The input sequence
   * @param replacement The replacement string
   * @return The string constructed by replacing each matching subsequence
   *         by the replacement string, substituting captured subsequences as
   *         needed
   */
  public String replaceAll(String input, String replacement) { 
    return replaceAll(input, pattern, replacement);
  }
  
  /**
   * Replaces every subsequence of the input sequence that matches the given pattern with the given replacement string.
   *
   * <p> Characters that are not part of any match
   * are appended directly to the result string; each match is replaced in
   * the result by the replacement string.
   * 
   * <p> A backslash followed by u and four hex digits is replaced with that Unicode character.
   *  \n, \t will replace the appropriate characters
   *  $0-$9+ will be replaced with their corresponding capture groups, if they exist
   *  $Ln converts group n to lower case
   *  $Un converts group n to upper case
   *  $tn title-cases the first word of group n
   *  $Tn title-cases every word of group n
   *  other \ and $ escapes will allow those characters to appear without being replaced
   *
   * @param input The input sequence
   * @param p The pattern to match
   * @param replacement The replacement string
   * @return The string constructed by replacing each matching subsequence
   *         by the replacement string, substituting captured subsequences as
   *         needed
   */
  public static String replaceAll(String input, Pattern p, String replacement) { 
    Matcher m = p.matcher(input);
    if (m.find()) {
      StringBuffer sb = new StringBuffer();
      do {
        m.appendReplacement(sb,"");
        appendReplacement(sb,m,replacement);
      } while (m.find());
      m.appendTail(sb);
      return sb.toString();
    } else {
      return input;// no matches, so return the input we started with
    }
  }

  /**
   * Appends the replacement string for the current match to the given string buffer.
   *
   * @param sb the string buffer to append the replacement to 
   * @param m the matcher positioned at the current match
   * @param repl The replacement string
   */
  private static void appendReplacement(StringBuffer sb, Matcher m, String repl) {
    int cursor = 0;
    int len = repl.length();
    while (cursor < len) {
        char nextChar = repl.charAt(cursor);
        if (nextChar == '\\' && cursor < len - 1) {
            cursor++;
            nextChar = repl.charAt(cursor);
            switch(nextChar) {
            case 'n':
                sb.append('\n');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'u':
                char ch = unicodeValue(repl, cursor+1);
                if (ch != 0) {
                    cursor += 4;
                    sb.append(ch);
                } else {
                    sb.append('u'); // invalid value, just ignore it
                }
                break;
            default:
                sb.append(nextChar);
                break;
            }
            cursor++;
        } else if (nextChar == '$' && cursor < len - 1) {
            Conversion conversion = Conversion.NONE;
            cursor++;
            char nextNextChar = repl.charAt(cursor);
            if (nextNextChar >= '0' && nextNextChar <= '9') {
                // it's a digit
                nextChar = nextNextChar;
            } else if (cursor == len - 1) {
                // if it's the last character, just append it
                sb.append('$'); sb.append(nextNextChar);
                cursor++;
                continue;
            } else {
                // the character after the $ may be a case conversion specifier
                conversion = Conversion.valueOf(nextNextChar);
                if (conversion == Conversion.NONE) {
                    // the $ should be treated like a normal character
                    sb.append('$');
                    if (nextNextChar != '\\') {
                        // a backslash is left for the escape handling
                        sb.append(nextNextChar);
                        cursor++;
                    }
                    continue;
                }
                cursor++; // there was a conversion specifier, so move to next character
                nextChar = repl.charAt(cursor);
            }
            int digit = Character.digit(nextChar, 10);
            if (digit == -1 || m.groupCount() < digit) {
                // not a digit and/or not a valid group number, at least append the dollar sign
                sb.append('$');
                if (conversion != Conversion.NONE) {
                    sb.append(nextNextChar); // in case it was a conversion specifier, append it
                }
                sb.append(nextChar);
                cursor++;
                continue;
            }
            int refNum = digit;
            // could be more than one digit
            for (cursor=cursor+1; cursor < len; cursor++) {
                nextChar = repl.charAt(cursor);
                digit = Character.digit(nextChar, 10); 
                if (digit == -1) {
                    // not a digit
                    break;
                }
                int newRefNum = (refNum * 10) + digit; //shift this by a power of 10 to "append" this next digit
                if (m.groupCount() < newRefNum) {
                    // no more digits allowed
                    break;
                }
                refNum = newRefNum;
            }
            String group = m.group(refNum);
            if (group != null && group.length() > 0) {
                sb.append(conversion.convert(group));
            }
        } else { 
            //plain character, just append it
            sb.append(nextChar);
            cursor++;
        }

    }
  }
  
  private static char unicodeValue(String repl, int cursor) {
      int result = 0;
      
      int end = cursor + 4;
      if(end > repl.length()) {
          return '\u0000'; // invalid unicode
      }
      
      for(int i = cursor; i < end; i++){
          char next = repl.charAt(i);
          int n = Character.digit(next, 16);
          if(n == -1) {
              return '\u0000'; // invalid unicode
          }
          result = (result * 16) + n;
      } 
      return (char)result;
  }
  
  private static String titleize(String str, boolean allWords) {
      if (str == null) {
          return str;
      }
      int strLen = str.length();
      if (strLen == 0) {
          return str;
      }
      StringBuilder sb = new StringBuilder(strLen);
      boolean whitespace = true; // treat the start like following whitespace, so the first letter starts a word
      for (int i = 0; i < strLen; i++) {
          char ch = str.charAt(i);
          if (Character.isWhitespace(ch)) {
              sb.append(ch);
              whitespace = whitespace || allWords;
          } else {
              if (whitespace && Character.isLetter(ch)) {
                  sb.append(Character.toTitleCase(ch));
                  whitespace = false;
              } else {
                  sb.append(Character.toLowerCase(ch));
              }
          }
      }
      return sb.toString();
  }
  
  protected enum Conversion { 
      NONE('\u0000') { public String convert(String str) { return str; } },
      TO_UPPER_CASE('U') { public String convert(String str) { return str.toUpperCase();} },
      TO_LOWER_CASE('L') { public String convert(String str) { return str.toLowerCase(); } },
      TO_TITLE_CASE('t') { public String convert(String str) { return titleize(str,false); } },
      TITLE_CASE_ALL('T') { public String convert(String str) { return titleize(str,true); } };
      public abstract String convert(String str);
      private final char specifier;
      public static Conversion valueOf(char ch) {
          for (Conversion conv : Conversion.values()) {
              if (conv.specifier == ch) {
                  return conv;
              }
          }
          return NONE;
      }
      private Conversion(char specifier) {
          this.specifier = specifier;
      }
  };
  
  /**
   * Get the Pattern 
   * @return the Pattern 
   */
  public Pattern getPattern() {
    return pattern;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + pattern.pattern().hashCode(); 
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof AdvancedPattern) {
      AdvancedPattern other = (AdvancedPattern) obj;
      return pattern.pattern().equals(other.pattern.pattern());
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return "AdvancedPattern [pattern=" + pattern.pattern() + "]";
  }
}
