/*
 * Package-private interface that declares no members.
 */
package com.zaldador.musicfolderplayer.Fragment;

interface InterfaceDataCommunicatorFromActivity {}
