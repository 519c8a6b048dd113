/*
 * Stand-in BI server for tests and the example: a fault answered to the client, made of an error
 * code (e.g. rsvSpecNamespace) and a message that starts with a made-up number (e.g. SRV-RSV-0012).
 */
package standin;

class Fault extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    Fault(String code, String message) {
        super(message);
        this.code = code;
    }

    String[] toFields() {
        return new String[] { "error", code, getMessage() };
    }
}
