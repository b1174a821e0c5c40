/*
 * Sends one configured HTTP request and parses the reply. The constructor adds the content type,
 * method, URL, body and headers to the base fields. execute fills "[key]" placeholders in the URL,
 * body and header values from the caller's parameters, sends the request with
 * HTTPRequest.httpRequest, and passes a non-null reply to parseResponse.
 */
package com.ixveza.cloudcontrol.customprotocol;

import com.ixveza.cloudcontrol.utilities.conversions.JSONConversion;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAction extends CustomProtocolAction
{
    private String requestContentType;

    private String method;
    private String url;
    private String body;
    private Map<String, String> headers;

    HttpAction(JSONObject customProtocolAction) throws JSONException
    {
        super(customProtocolAction);
        requestContentType = customProtocolAction.getString("request_content_type");
        method = customProtocolAction.getString("method");
        url = customProtocolAction.getString("url");
        body = customProtocolAction.getString("body");
        JSONObject headers = customProtocolAction.getJSONObject("headers");
        // Headers are turned into a string map once, and execute copies it on each call.
        this.headers = JSONConversion.JSONObjectToStringMap(headers);
    }

    @Override
    public Object execute(Map<String, String> parameters) throws Exception
    {
        String responseString = null;
        String urlToCall = url;
        String bodyToSend = body;
        // The configured headers are sent also when no parameter is substituted into them
        Map<String, String> headersToSend = new HashMap<>(headers);

        if (urlToCall == null)
        {
            return null;
        }

        // Insert parameters
        for (String key : parameters.keySet())
        {
            String parameter = parameters.get(key);
            if (parameter != null)
            {
                bodyToSend = bodyToSend.replace("[" + key + "]", parameter);
                urlToCall = urlToCall.replace("[" + key + "]", parameter);

                // Iterates the stored headers but writes into the copy, leaving the configured map
                // unchanged for later calls.
                for (String headerName : headers.keySet())
                {
                    // Continue from the already substituted value so earlier parameters are kept
                    String headerValue = headersToSend.containsKey(headerName) ? headersToSend.get(headerName) : headers.get(headerName);
                    if (headerValue != null)
                    {
                        headerValue = headerValue.replace("[" + key + "]", parameter);
                        headersToSend.put(headerName, headerValue);
                    }
                }
            }
        }

        // The method and content type go out exactly as configured.
        responseString = HTTPRequest.httpRequest(urlToCall, method, bodyToSend, headersToSend, requestContentType);

        Object result = null;
        // A null reply gives a null result without parsing.
        if (responseString != null)
        {
            result = parseResponse(responseString);
        }

        return result;
    }

}
