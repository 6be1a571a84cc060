package com.bradato.siteharvester.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvancedPatternTest {

	@Test
	public void replacesGroupsWithCaseConversions() {
		AdvancedPattern p = new AdvancedPattern("(\\w+) (\\w+)");
		assertEquals("HELLO-world", p.replaceAll("hello WORLD", "$U1-$L2"));
		AdvancedPattern all = new AdvancedPattern("^(.*)$");
		assertEquals("Hello big world", all.replaceAll("hello big WORLD", "$t1"));
		assertEquals("Hello Big World", all.replaceAll("hello big WORLD", "$T1"));
		// every match is replaced and the text between matches is kept
		assertEquals("<1>-<2>", new AdvancedPattern("a(\\d)").replaceAll("a1-a2", "<$1>"));
		// a group that took no part in the match adds nothing
		assertEquals("[]", new AdvancedPattern("(x)?y").replaceAll("y", "[$1]"));
		assertEquals("no match", new AdvancedPattern("z+").replaceAll("no match", "$0"));
	}

	@Test
	public void handlesEscapesAndInvalidReferences() {
		AdvancedPattern p = new AdvancedPattern("(b)");
		assertEquals("a\nc", p.replaceAll("abc", "\\n"));
		assertEquals("a\tc", p.replaceAll("abc", "\\t"));
		assertEquals("aAc", p.replaceAll("abc", "\\u0041"));
		assertEquals("auZZc", p.replaceAll("abc", "\\uZZ"));
		assertEquals("a$1c", p.replaceAll("abc", "\\$1"));
		// group numbers beyond the pattern's groups, and unknown specifiers, stay literal
		assertEquals("a$9c", p.replaceAll("abc", "$9"));
		assertEquals("a$xc", p.replaceAll("abc", "$x"));
		// a second digit is only taken while it names an existing group
		assertEquals("ab2c", p.replaceAll("abc", "$12"));
	}
}
