/*
 * Adds nothing to DbMessageRepositoryLogined, so repositories built on it look up and delete by
 * login.
 */
package com.dalromex.vcall.messages;

public abstract class DbMessageRepository extends DbMessageRepositoryLogined {
}
