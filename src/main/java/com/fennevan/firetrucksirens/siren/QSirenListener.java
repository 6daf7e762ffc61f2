/*
 * Callback through which QSirenPlayer reports that its wind-down has run out.
 */
package com.fennevan.firetrucksirens.siren;

/** Told by QSirenPlayer when a Q siren has wound all the way down. */
public interface
  QSirenListener  {

  void
    onSirenStopped();
}
