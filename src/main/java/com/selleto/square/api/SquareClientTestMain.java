package com.selleto.square.api;

/**
 * Manual entry point that performs one handshake and prints the resulting identity; the base URL
 * may be given as the first argument.
 */
public class SquareClientTestMain {

    private static final String BASE_URL = "https://api.sample.example";
    private static final String CHANNEL = "java";

    public static void main(String[] args) throws Exception {
        SquareApiClient api = new SquareApiClient(args.length > 0 ? args[0] : BASE_URL, CHANNEL);

        // ===== handshake (nuova identità device)
        SquareSession session = api.handshake(null);
        System.out.println("d = " + session.getDeviceD());
        System.out.println("auth = " + session.isAuth());

    }
}
