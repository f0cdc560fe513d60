/*
 * Holds a named discount policy and turns its stage spec into a price factor for an order of a
 * given age. genPolicy rejects the inputs the setters would ignore, so any object it returns has a
 * valid type and a name. The two static parsers walk the stages, adding up toss counts until the
 * age falls inside one stage. They then scale the share above the reserve by that stage's percent.
 * policyMaxTosses adds up only the toss counts.
 */
package org.alrinex.spark;

import org.jivesoftware.spark.util.log.Log;

public final class DiscountPolicy {
  private short m_PolicyId;
  private String m_Type;
  private String m_Name;
  private String m_Specification;

  public DiscountPolicy() {
    m_Type = ""; m_Name = ""; m_Specification = "";
  }

  public short getPolicyId() { return m_PolicyId; }

  public String getType() { return m_Type; }

  public String getName() { return m_Name; }

  public String getSpecification() { return m_Specification; }

  /**
   * Write-once: takes effect only while the id is still 0, and negative values are ignored, so
   * passing 0 leaves the id settable later.
   */
  public void setPolicyId(short policy) {
    if (policy >= 0 && m_PolicyId == 0) { m_PolicyId = policy; }
  }

  public void setType(String type) {
    if (type != null && (type.equals("sale") || type.equals("purchase"))) {
      m_Type = new String(type);
    }
  }

  public void setName(String name) {
    if (name != null && !name.isEmpty()) { m_Name = new String(name); }
  }

  /**
   * Write-once: a non-empty spec is kept only while none is stored, so later calls do nothing.
   */
  public void setSpecification(String spec) {
    if (spec != null && !spec.isEmpty() && m_Specification.isEmpty()) {
      m_Specification = new String(spec);
    }
  }

  /**
   * Returns null for a negative id, any null argument, a type other than sale or purchase, or an
   * empty name; an empty spec is accepted and leaves the specification empty.
   */
  public static DiscountPolicy genPolicy(short pId, String type, String name,
 String spec) {
    if (pId < 0 || type == null || name == null || spec == null) {
      return null;
    } else if (!type.equals("purchase") && !type.equals("sale")) {
      return null;
    } else if (name.isEmpty()) {
      return null;
    }
    DiscountPolicy pol = new DiscountPolicy();
    pol.setPolicyId(pId);
    pol.setType(type);
    pol.setName(name);
    pol.setSpecification(spec);
    return pol;
  }

  /**
   * Example with spec 50:3::25:2 and reserve 0.2: dRate starts at 0.8; at age 4 the first stage
   * ends at toss 3 and the second at 5, so dRate becomes 0.8 × 0.25 = 0.2 and the result is 0.8.
   * At age 6 no stage matches, dRate stays 0.8 and the result drops to the reserve, 0.2. Bad input
   * returns 0.0, while an empty spec returns the reserve itself.
   */
  public static double parseSellPolicy(String pSpec, byte age, double reserve) {
    if (pSpec == null || age < 0 || reserve < 0.0) {
      Log.error("parseSellPolicy(): bad input");
      return 0.0;
    }
    double discount = 1.0;
    double redRate = reserve;
    // format is "<PCT>:<# of tosses>::<PCT2>:<# of tosses>::..."
    if (pSpec.isEmpty()) { return redRate; }
    double dRate = 1.0 - redRate;
    String[] stages = pSpec.split("::");
    byte usedUp = 0;
    for (int stage = 0; stage < stages.length; stage++) {
      String[] stgSpec = stages[stage].split(":");
      // A stage without exactly one colon is logged and skipped; the loop continues and that stage
      // adds no tosses to the running total.
      if (stgSpec == null || stgSpec.length != 2) {
        Log.error("Sale discount policy " + pSpec + " does not parse at " +
 "stage " + stage);
      } else {
        Double disc = null;
        Byte appliesFor = null;
        try {
          disc = Double.parseDouble(stgSpec[0]);
          // Byte.parseByte rejects surrounding spaces, hence the trim; a stage with an unparseable
          // number is logged and skipped like a malformed one.
          appliesFor = Byte.parseByte(stgSpec[1].trim());
        } catch (NumberFormatException nfe) {
          Log.error("Sale discount policy " + pSpec + " does not parse at " +
 "stage " + stage, nfe);
          continue;
        }
        usedUp += appliesFor.byteValue();
        if (age < usedUp) {
          dRate *= disc/100.;
          break;
        }
      }
    }
    discount -= dRate;
    return Math.min(1.0, discount);
  }

  public static double parseBuyPolicy(String pSpec, byte age, double reserve) {
    if (pSpec == null || age < 0 || reserve < 0.0) {
      Log.error("parseBuyPolicy(): bad input");
      return 0.0;
    }
    double discount = 1.0;
    double redRate = reserve;
    // format is "<PCT>:<# of tosses>::<PCT2>:<# of tosses>::..."
    if (pSpec.isEmpty()) { return redRate; }
    double dRate = 1.0 - redRate;
    String[] stages = pSpec.split("::");
    byte usedUp = 0;
    for (int stage = 0; stage < stages.length; stage++) {
      String[] stgSpec = stages[stage].split(":");
      if (stgSpec == null || stgSpec.length != 2) {
        Log.error("Purch discount policy " + pSpec + " does not parse at " +
 "stage " + stage);
      } else {
        Double disc = null;
        Byte appliesFor = null;
        try {
          disc = Double.parseDouble(stgSpec[0]);
          appliesFor = Byte.parseByte(stgSpec[1].trim());
        } catch (NumberFormatException nfe) {
          Log.error("Purch discount policy " + pSpec + " does not parse at " +
 "stage " + stage, nfe);
          continue;
        }
        usedUp += appliesFor.byteValue();
        if (age < usedUp) {
          dRate *= disc/100.;
          break;
        }
      }
    }
    // Unlike the sale parser, running past every stage sets dRate to zero, so the result is 1.0
    // instead of the reserve; with spec 50:3 at age 3 the only stage ends at toss 3 and the result
    // is 1.0.
    if (age >= usedUp) { dRate = 0.0; }  // off the left end means don't buy!
    discount -= dRate;
    return Math.min(1.0, discount);
  }

  /**
   * Adds up the toss counts of all stages, e.g. 50:3::25:2 gives 5. Unlike the parsers, a
   * malformed stage ends the count, and an unparseable number returns the partial sum at once.
   */
  public static int policyMaxTosses(String pSpec) {
    if (pSpec == null) { Log.error("policyMaxTosses(): missing spec"); return 0; }
    if (pSpec.isEmpty()) { return 0; }
    String[] stages = pSpec.split("::");
    int tossTally = 0;
    for (int stage = 0; stage < stages.length; stage++) {
      String[] stgSpec = stages[stage].split(":");
      if (stgSpec == null || stgSpec.length != 2) {
        Log.error("Discount policy " + pSpec + " does not parse at " +
 "stage " + stage);
        break;
      } else {
        Byte appliesFor = null;
        try {
          appliesFor = Byte.parseByte(stgSpec[1].trim());
        } catch (NumberFormatException nfe) {
          Log.error("Discount policy " + pSpec + " does not parse at " +
 "stage " + stage, nfe);
          return tossTally;
        }
        tossTally += appliesFor.intValue();
      }
    }
    return tossTally;
  }

}
