/*
 * Declares one static integer constant, _all, fixed at zero.
 */
package br.com.alritor.speedbooster;

public class BR {
  public static final int _all = 0;
}
