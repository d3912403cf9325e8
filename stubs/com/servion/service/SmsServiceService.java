/*
 * Stand-in for the SMS gateway's service class of this name (the gateway can't be had here). Its
 * port is also a BindingProvider: each message is POSTed as a form to the request context's
 * endpoint address, with the request context's HTTP headers (USERNAME, PASSWORD).
 */
package com.servion.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.handler.MessageContext;

public class SmsServiceService {

    private final URL wsdlLocation;

    public SmsServiceService(URL wsdlLocation) {
        this.wsdlLocation = wsdlLocation;
    }

    public SmsserviceInterface getSmsServicePort() {
        return new Port();
    }

    private class Port implements SmsserviceInterface, BindingProvider {

        private final Map<String, Object> requestContext = new HashMap<>();
        private final Map<String, Object> responseContext = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public String send(Smse request) throws Exception {
            // Without a set endpoint address, this stub posts to the WSDL URL itself, whereas
            // JAX-WS uses the address given inside the WSDL.
            Object address = requestContext.getOrDefault(ENDPOINT_ADDRESS_PROPERTY, wsdlLocation.toString());
            HttpURLConnection conn = (HttpURLConnection) new URL(address.toString()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            Map<String, List<String>> headers = (Map<String, List<String>>) requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
            if (headers != null) {
                for (Map.Entry<String, List<String>> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), String.join(",", h.getValue()));
            }
            try (OutputStream os = conn.getOutputStream()) {
                // Writes the message fields as a URL-encoded form, whereas a JAX-WS port sends a
                // SOAP envelope.
                os.write(request.getSend().getData().toForm().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            responseContext.put(MessageContext.HTTP_RESPONSE_CODE, code);
            if (code != 200) throw new Exception("SMS gateway answered " + code + ".");
            try (InputStream is = conn.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        @Override
        public Map<String, Object> getRequestContext() {
            return requestContext;
        }

        @Override
        public Map<String, Object> getResponseContext() {
            return responseContext;
        }

        @Override
        public Binding getBinding() {
            // Throws in this stub, whereas a JAX-WS port returns its binding.
            throw new UnsupportedOperationException("The stand-in port has no binding.");
        }

        @Override
        public EndpointReference getEndpointReference() {
            throw new UnsupportedOperationException("The stand-in port has no endpoint reference.");
        }

        @Override
        public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
            throw new UnsupportedOperationException("The stand-in port has no endpoint reference.");
        }
    }
}
