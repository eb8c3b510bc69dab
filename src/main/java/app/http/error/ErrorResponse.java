package app.http.error;

import java.io.IOException;

import http.ContentTypes;
import http.Response;
import http.ResponseError;

import json.ParserFactory;
import json.TokenReader;
import json.TokenType;

import util.Checks;
import util.Separators;
import util.TextChecks;

/**
 * HTTP error response representation
 */
public class ErrorResponse extends ResponseError {

    /**
     * The parsed error object is accepted here but never stored; only the builder reaches the
     * superclass, so callers cannot read it back from this instance.
     */
    public ErrorResponse(ResponseError.Builder builder,
                         BaseErrorResponse baseErrorResponse) {
        super(builder);
    }

    /**
     * Parses an HTTP error response
     * @param objectMapper factory for JSON parsers
     * @param response HTTP response
     * @return parsed error response
     */
    public static ErrorResponse parseError(ParserFactory objectMapper,
                                           Response response) {
        ResponseError.Builder errResponseBuilder;

        /* Build base response */
        errResponseBuilder = new ResponseError.Builder(
                response.getStatusCode(),
                response.getStatusMessage(),
                response.getHeaders());
        // This check runs after the builder has read the response, so a null response fails before
        // a null factory does.
        Checks.requireNonNull(objectMapper);

        TokenReader responseJson = null;
        BaseErrorResponse baseErrorResponse = null;
        String respAsStr = null;

        // Only a failed response with a JSON UTF-8 content type and a body is scanned for an
        // "error" key. Any other response, including a successful one, has its whole body read as
        // text.
        try {
            /* Parse main error object if present */
            if (!response.isSuccessStatusCode() &&
                    ContentTypes.equalsIgnoringParameters("application/json; charset=UTF-8", response.getContentType()) &&
                    response.getContent() != null) {
                try {

                    responseJson = objectMapper.createParser(response.getContent());
                    TokenType token = responseJson.getCurrentToken();
                    if (token == null)
                        token = responseJson.nextToken();
                    if (token != null) {
                        responseJson.skipToKey("error");
                        // A string value of "error", or an object's JSON text, becomes the extra
                        // message line and the content. Any other value type leaves respAsStr null.
                        if (responseJson.getCurrentToken() == TokenType.VALUE_STRING) {
                            respAsStr = responseJson.getText();
                        } else if (responseJson.getCurrentToken() == TokenType.START_OBJECT) {
                            baseErrorResponse = responseJson.parseAs(BaseErrorResponse.class);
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
        StringBuilder errMsg = ResponseError.buildMessage(response);
        // Null or empty body text adds nothing, so the message and content come from the status
        // line alone.
        if (!TextChecks.isNullOrEmpty(respAsStr)) {
            errMsg.append(Separators.LINE)
                    .append(respAsStr);
            errResponseBuilder.setContent(respAsStr);
        }

        errResponseBuilder.setMessage(errMsg.toString());

        return new ErrorResponse(errResponseBuilder, baseErrorResponse);
    }
}
