package com.ea.gp.fifaultimate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for transferring MTX error information to the
 * embedded HTML/JS application running in the web view.
 */
public class FUTMTXError {
    private int code = 0;
    private String message = "";

    /**
     * Code comes from e.toString() while the message comes from getMessage(). For example, text
     * containing "(1003)" gives code 1003. Without a match the code stays 0, and digits beyond int
     * range make parseInt throw.
     */
    public FUTMTXError(Exception e) {
        setMessage(e.getMessage());
        // The error code is taken from a number between () in the exception text.
        Pattern pattern = Pattern.compile("\\(\\d+\\)");
        Matcher matcher = pattern.matcher(e.toString());
        if (matcher.find())
            code = Integer.parseInt(matcher.group().replaceAll("[()]", ""));
    }

    public FUTMTXError(int code, String message) {
        this.code = code;
        setMessage(message);
    }

    public void setMessage(String message){
        // A null message leaves the empty default in place.
        if( message == null )
            return;
        // Quotes are stripped from the message.
        this.message = message.replace("'", "").replace("\"", "");
    }

    public String toString() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", message);

            return obj.toString();
        }
        catch(JSONException e) {
            e.printStackTrace();
            return "{" +
                    "\"code\":\"" + code + "\"," +
                    "\"message\":\"" + message + "\"" +
                    "}";
        }
    }
}
