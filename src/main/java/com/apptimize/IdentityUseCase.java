/*
 * Only holds the IdentityProvider given at construction.
 */
package com.apptimize;

class IdentityUseCase {
    final IdentityProvider identityProvider;

    IdentityUseCase(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }
}
