/*
 * Plain holder for an account's type, phone number and password.
 */
package com.lanrerio.android.dragonball.account;

public class Account {
    public enum  AccountType {
        USER
    }

    AccountType accountType;
    String phoneNumber;
    String password;

    public Account()
    {

    }
}
