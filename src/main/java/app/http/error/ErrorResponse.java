package app.http.error;

import java.io.IOException;

import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;

import com.google.api.client.util.Preconditions;
import com.google.api.client.util.StringUtils;
import com.google.api.client.util.Strings;

/**
 * HTTP error response representation
 */
public class ErrorResponse extends HttpResponseException {

    /**
     * The parsed error object is accepted here but never stored; only the builder reaches the
     * superclass, so callers cannot read it back from this instance.
     */
    public ErrorResponse(HttpResponseException.Builder builder,
                         BaseErrorResponse baseErrorResponse) {
        super(builder);
    }

    /**
     * Parses an HTTP error response
     * @param jsonFactory factory for JSON parsers
     * @param response HTTP response
     * @return parsed error response
     */
    public static ErrorResponse parseError(JsonFactory jsonFactory,
                                           HttpResponse response) {
        HttpResponseException.Builder errResponseBuilder;

        /* Build base response */
        errResponseBuilder = new HttpResponseException.Builder(
                response.getStatusCode(),
                response.getStatusMessage(),
                response.getHeaders());
        // This check runs after the builder has read the response, so a null response fails before
        // a null factory does.
        Preconditions.checkNotNull(jsonFactory);

        JsonParser responseJson = null;
        BaseErrorResponse baseErrorResponse = null;
        String respAsStr = null;

        // Only a failed response with a JSON UTF-8 content type and a body is scanned for an
        // "error" key. Any other response, including a successful one, has its whole body read as
        // text.
        try {
            /* Parse main error object if present */
            if (!response.isSuccessStatusCode() &&
                    HttpMediaType.equalsIgnoreParameters("application/json; charset=UTF-8", response.getContentType()) &&
                    response.getContent() != null) {
                try {

                    responseJson = jsonFactory.createJsonParser(response.getContent());
                    JsonToken token = responseJson.getCurrentToken();
                    if (token == null)
                        token = responseJson.nextToken();
                    if (token != null) {
                        responseJson.skipToKey("error");
                        // A string value of "error", or an object's JSON text, becomes the extra
                        // message line and the content. Any other value type leaves respAsStr null.
                        if (responseJson.getCurrentToken() == JsonToken.VALUE_STRING) {
                            respAsStr = responseJson.getText();
                        } else if (responseJson.getCurrentToken() == JsonToken.START_OBJECT) {
                            baseErrorResponse = responseJson.parse(BaseErrorResponse.class);
                            respAsStr = baseErrorResponse.toString();
                        }
                    }
                } catch (IOException e) {
                    /* We ignore the main error object if parsing it fails */
                    e.printStackTrace();
                } finally {
                    // The body is released on every path: closed through the parser when one was
                    // created, otherwise ignored on the response.
                    if (responseJson == null)
                        response.ignore();
                    else
                        responseJson.close();
                }
            } else {
                respAsStr = response.parseAsString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* Build final error message */
        StringBuilder errMsg = HttpResponseException.computeMessageBuffer(response);
        // Null or empty body text adds nothing, so the message and content come from the status
        // line alone.
        if (!Strings.isNullOrEmpty(respAsStr)) {
            errMsg.append(StringUtils.LINE_SEPARATOR)
                    .append(respAsStr);
            errResponseBuilder.setContent(respAsStr);
        }

        errResponseBuilder.setMessage(errMsg.toString());

        return new ErrorResponse(errResponseBuilder, baseErrorResponse);
    }
}
