/*
 * Stand-in for the host's provider-registration service (com.hp.registration), which is not here:
 * there are no registered providers to load, so init() returns at once.
 */
package com.hp.registration;

public class RegistrationException extends Exception {
}
