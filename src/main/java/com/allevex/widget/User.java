package com.allevex.widget;

/**
 * The signed-in user stored by the app: the e-mail sent in the claim form and the token sent as
 * Authorization.
 */
final class User {
    final String email;
    final String accessToken;

    User(String email, String accessToken) {
        this.email = email;
        this.accessToken = accessToken;
    }
}
