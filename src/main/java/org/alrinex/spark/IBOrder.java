/*
 * Holds the state of one buy or sell order: its ids, quantity, the toss at which it entered play,
 * its age in tosses and the DiscountPolicy used to price it. Setters silently ignore values
 * outside their accepted ranges, and both ids can be set only once.
 */
package org.alrinex.spark;

public final class IBOrder {
  private int m_OrderId;
  private int m_TrancheId;
  private double m_Quantity;      // IB incl. for sale, €/BTC for purchase
  public static final String M_TypeBuy = "buy";
  public static final String M_TypeSell = "sell";
  private String m_OrderType;
  private long m_EntryToss;       // discount reckoner
  /**
   * Kept as a byte, the same type as the age parameter of DiscountPolicy's parse methods.
   */
  private byte m_Age;             // order age once in play (tosses)
  private DiscountPolicy m_Policy;  // discount applicator

  /**
   * Orders stay buy orders until setOrderType is given sell.
   */
  public IBOrder() { m_OrderType = M_TypeBuy; }  // default order type

  public int getOrderId() { return m_OrderId; }
  public int getTrancheId() { return m_TrancheId; }
  public double getQuantity() { return m_Quantity; }
  public long getEntryToss() { return m_EntryToss; }
  public byte getAge() { return m_Age; }
  public DiscountPolicy getPolicy() { return m_Policy; }
  public String getOrderType() { return m_OrderType; }

  public void setOrderId(int orderId) {
    if (orderId > 0 && m_OrderId == 0) { m_OrderId = orderId; }
  }

  public void setTrancheId(int trancheId) {
    // Accepts 0, but that leaves the id unset, so only a positive id fixes it for good.
    if (trancheId >= 0 && m_TrancheId == 0) { m_TrancheId = trancheId; }
  }

  public void setQuantity(double ib) {
    if (ib > 0.0) { m_Quantity = ib; }
  }

  public void setOrderType(String type) {
    if (type != null && (type.equals(M_TypeBuy) || type.equals(M_TypeSell))) {
      m_OrderType = new String(type);
    }
  }

  public void setEntryToss(long toss) {
    if (toss >= 0) { m_EntryToss = toss; }
  }

  public void setAge(byte age) {
    if (age >= 0) { m_Age = age; }
  }

  /**
   * A null policy is ignored, so once set the policy can be replaced but never cleared.
   */
  public void setPolicy(DiscountPolicy policy) {
    if (policy != null) { m_Policy = policy; }
  }

}
