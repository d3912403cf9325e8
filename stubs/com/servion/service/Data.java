/*
 * Stand-in for the SMS gateway's client class of this name (the gateway can't be had here): the
 * fields of one message, sent as a form by SmsServiceService's port.
 */
package com.servion.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Data {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setScheduledForLater(boolean value) { fields.put("scheduledForLater", String.valueOf(value)); }
    public void setTransaction(String value) { fields.put("transaction", value); }
    public void setUseTemplate(boolean value) { fields.put("useTemplate", String.valueOf(value)); }
    public void setMobileNumber(String value) { fields.put("mobileNumber", value); }
    public void setChannel(String value) { fields.put("channel", value); }
    public void setTemplateName(String value) { fields.put("templateName", value); }
    public void setLanguage(String value) { fields.put("language", value); }
    public void setMessage(String value) { fields.put("message", value); }

    String toForm() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(f.getKey()).append('=').append(URLEncoder.encode(String.valueOf(f.getValue()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
