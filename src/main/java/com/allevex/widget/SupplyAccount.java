package com.allevex.widget;

/**
 * An electro-dependent supply account stored by the app, shown as one widget row.
 */
final class SupplyAccount {
    final String id;
    final String clientNumber;
    final String address;

    SupplyAccount(String id, String clientNumber, String address) {
        this.id = id;
        this.clientNumber = clientNumber;
        this.address = address;
    }
}
