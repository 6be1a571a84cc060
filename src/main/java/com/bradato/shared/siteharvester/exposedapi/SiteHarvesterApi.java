/*
 * Declares a web service operation, also exposed for management invocation, that hands a connector
 * name and one or more URLs to that connector. Both parameters are marked required in the
 * generated schema.
 */
package com.bradato.shared.siteharvester.exposedapi;

import com.bradato.model.BradatoException;
import com.bradato.platform.util.jmx.Invokable;
import com.bradato.platform.util.jmx.Manageable;
import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

@WebService(targetNamespace="http://webservice.bradato.com/")
@Manageable
public interface SiteHarvesterApi extends ExposedApi {
	
    /**
     * Each URL arrives as a repeated url element and is collected into the list.
     */
    @WebMethod
    @Invokable
    public void schedule(@WebParam(name = "connectorName")@XmlElement(required = true) String connectorName, @WebParam(name = "url")@XmlElement(required = true) List<String> urls) throws BradatoException;		
}
