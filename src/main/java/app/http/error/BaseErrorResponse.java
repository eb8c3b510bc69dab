package app.http.error;

import com.google.api.client.json.GenericJson;

/**
 * JSON error object of an HTTP error response
 */
public class BaseErrorResponse extends GenericJson {

}
