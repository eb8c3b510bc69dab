package app.http.error;

import json.JsonRecord;

/**
 * JSON error object of an HTTP error response
 */
public abstract class BaseErrorResponse extends JsonRecord {

}
