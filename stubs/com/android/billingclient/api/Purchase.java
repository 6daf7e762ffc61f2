// Stand-in for the billing client's Purchase: only the type that billing callbacks carry.
package com.android.billingclient.api;

/**
 * The billing client's Purchase is built from purchase JSON and a signature and offers its
 * details; this one has neither.
 */
public class
  Purchase  {}
