/*
 * Single-method callback that receives a PacketEvent wrapping a response packet.
 */
package com.weldazo.app.packet;

public abstract interface PacketListener
{
  public abstract void onPacket(PacketEvent event);
}
