/*
 * Holds a list of error entries, each with a message id and message text.
 */
package jp.co.velralio.advop.personalization.webapi;

import java.util.List;

public class Errors {

    public List<Error> errors;

    public class Error {

        public String message_id;
        public String message;
    }

}
