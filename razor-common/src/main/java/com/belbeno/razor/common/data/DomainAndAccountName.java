package com.belbeno.razor.common.data;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Represents an account by an optional domain and an account name.
 *
 */
public final class DomainAndAccountName {

  private static final char DOMAIN_SEPARATOR = '\\';
  private static final char ALT_DOMAIN_SEPARATOR = '/';

  private final String domain;
  private final String account;

  /**
   * Strips the prefix from the specified NT domain account name, such as "DOMAIN\bob".
   * @param accountName an account name
   * @return an account name without the domain prefix if it was in a format like "DOMAIN\\user" or "DOMAIN/user".
   * If the account name has no domain prefix, the original account name is returned without modification.
   */
  public static String stripNtDomainPrefix(String accountName) {
    return DomainAndAccountName.fromAccount(accountName).getAccount();
  }

  /**
   * Create a DomainAndAccountName from a NT domain-account name, such as "DOMAIN\bob".
   * @param accountName a potentially-prefixed NT domain-account name
   * @return a {@link DomainAndAccountName}
   */
  public static DomainAndAccountName fromAccount(String accountName) {
    String strippedAccountName = accountName;
    String domainName = null;

    // Only the first backslash splits. For example, "A\B\c" gives domain "A" and account "B\c".
    int idx = strippedAccountName.indexOf(DOMAIN_SEPARATOR);
    // remove the "DOMAIN\" prefix
    if (idx >= 0) {
      // For "\bob" the domain becomes the empty string, not null, so a later slash prefix may
      // still replace it.
      domainName = accountName.substring(0, idx);
      strippedAccountName = strippedAccountName.substring(idx + 1);
    }

    idx = strippedAccountName.indexOf(ALT_DOMAIN_SEPARATOR);
    // A slash splits only when exactly one remains, so "a/b/c" stays whole as the account. For
    // "DOM\x/y" the domain stays "DOM" and the account becomes "y".
    if (idx >= 0 && idx == strippedAccountName.lastIndexOf(ALT_DOMAIN_SEPARATOR)) {
      // "DOMAIN/USERNAME" form; a domain taken from a backslash prefix wins
      if(domainName == null || domainName.isEmpty()) {
        domainName = strippedAccountName.substring(0, idx);
      }
      strippedAccountName = strippedAccountName.substring(idx + 1);
    }

    // An empty account, as in "DOM\" or "", throws IllegalArgumentException. A null input has
    // already thrown NullPointerException at indexOf.
    Preconditions.checkArgument(strippedAccountName.length() > 0);

    return new DomainAndAccountName(domainName, strippedAccountName);
  }

  public DomainAndAccountName(String domain, String account) {
    // Domain may be null. Null and "" are different domains for equals and hashCode.
    this.domain = domain;
    this.account = Preconditions.checkNotNull(account, "account");
  }

  public String getDomain() {
    return domain;
  }

  public String getAccount() {
    return account;
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, account);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof DomainAndAccountName) {
      DomainAndAccountName other = (DomainAndAccountName) obj;
      return Objects.equals(domain, other.getDomain()) && Objects.equals(account, other.getAccount());
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("domain", domain).add("account", account).toString();
  }
}
