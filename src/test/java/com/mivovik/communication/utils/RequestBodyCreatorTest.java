/*
 * Builds a POST body from values holding '&', '=', '+' and spaces, then splits and decodes it as a
 * form decoder would. Every value must come back unchanged, which can only happen if those
 * characters are percent-encoded in the body.
 */
package com.mivovik.communication.utils;

import static org.junit.Assert.assertEquals;

import com.mivovik.communication.core.WopataHttpRequest;

import org.junit.Test;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** A form body read back as a server reads one: split on '&' and the first '=', then decoded. */
public class RequestBodyCreatorTest {

    @Test
    public void valuesWithFormCharactersComeBackWhole() throws Exception {
        Map<String, String> sent = new HashMap<>();
        sent.put("password", "a&b=c+d e");
        sent.put("email", "jo+car@example.org");
        Map<String, String> read = new HashMap<>();
        for (String pair : new RequestBodyCreator(WopataHttpRequest.Type.POST).add(sent).create().split("&")) {
            // Only the first '=' splits key from value, so an unencoded '=' inside a value would
            // still be kept, and only an unencoded '&' would cut a pair.
            int eq = pair.indexOf('=');
            read.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        assertEquals(sent, read);
    }
}
