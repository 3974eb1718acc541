/*
 * Declares the names of the two custom permissions the application defines, grouped in a nested
 * permission class for code to reference.
 */
package jp.co.velralio.advop.personalization;

public final class Manifest {
    public static final class permission {

        public static final String PERSONALIZATION_SERVICE = "jp.co.velralio.advop.personalization.PERSONALIZATION_SERVICE";
        public static final String TREAT_PERSONALIZED_DATA = "jp.co.velralio.advop.personalization.TREAT_PERSONALIZED_DATA";
    }
}
