package app.http.error;

import json.JsonRecord;

/**
 * JSON error object of an HTTP error response
 */
public class BaseErrorResponse extends JsonRecord {

}
