package org.alrinex.spark;

/**
 * Holds one tranche's state. Setters that check their input silently ignore out-of-range values
 * instead of throwing.
 */
public final class ABCTranche {
  private int m_TrancheId;        // ID
  private double m_BTCChipBalance;  // this tranche's balance in the account API
  // chips (not the same units as anything in database!)
  private double m_IBBalance;     // re-computed balance of what's 'live'
  // (same units as database)
  private double m_BTCStart;      // tranche's starting Btc chip pile
  private boolean m_Active;       // active/inactive
  private byte m_Iteration;       // # completed, also EOC flag when >0
  private double m_BetIncrement;  // most recent wager placed
  private byte m_LossCount;       // # incl. most recent tranche toss
  private int m_OrderId;          // last API order in play
  private boolean m_Subsidized;   // flag: true when no direct chips ever

  public int getTrancheId() { return m_TrancheId; }
  public double getBTCChipBalance() { return m_BTCChipBalance; }
  public double getIBBalance() { return m_IBBalance; }
  public double getBTCStart() { return m_BTCStart; }
  public boolean isActive() { return m_Active; }
  public byte getIteration() { return m_Iteration; }
  public double getBetIncrement() { return m_BetIncrement; }
  public byte getLossCount() { return m_LossCount; }
  public int getOrderId() { return m_OrderId; }
  public boolean isSubsidized() { return m_Subsidized; }

  public void setTrancheId(int trancheId) {
    // Write-once: only a positive ID is taken, and only while none is set yet.
    if (trancheId > 0 && m_TrancheId == 0) { m_TrancheId = trancheId; }
  }

  public void setBTCChipBalance(double chips) { m_BTCChipBalance = chips; }

  public void setIBBalance(double ib) { m_IBBalance = ib; }

  public void setBTCStart(double btc) {
    // A zero or negative start is ignored, so the previous start stays.
    if (btc > 0.0) { m_BTCStart = btc; }
  }

  public void setActive(boolean active) { m_Active = active; }

  public void setIteration(byte iter) {
    // Negative values are ignored, and a byte caps the count at 127.
    if (iter >= 0) { m_Iteration = iter; }
  }

  public void setBetIncrement(double incr) {
    if (incr >= 0.0) { m_BetIncrement = incr; }
  }

  public void setLossCount(byte lcnt) {
    if (lcnt >= 0) { m_LossCount = lcnt; }
  }

  public void setOrderId(int oId) {
    // Zero is accepted, so the order in play can be cleared; negatives are ignored.
    if (oId >= 0) { m_OrderId = oId; }
  }

  public void setSubsidized(boolean sub) { m_Subsidized = sub; }

}
