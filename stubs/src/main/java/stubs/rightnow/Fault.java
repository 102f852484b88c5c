// Stands in for the SOAP customer-service web service: an error it answers as a SOAP fault.
package stubs.rightnow;

final class Fault extends Exception {

    final String code;

    Fault(String message) {
        this("INVALID_REQUEST", message);
    }

    Fault(String code, String message) {
        super(message);
        this.code = code;
    }
}
