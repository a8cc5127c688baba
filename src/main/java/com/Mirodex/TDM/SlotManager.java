/*
 * Creates and caches Slots per slot and domain pair, choosing Query when the slot carries the
 * derived annotation.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.HashMap;

public class SlotManager {

  private Workspace workspace;
  private HashMap<String, Slot> slots = new HashMap<String, Slot>();

  SlotManager(Workspace aWorkspace) {
    workspace = aWorkspace;
  }

  private Slot getSlot(String slotName) {
    return slots.get(slotName);
  }

  public Slot getSlot(Resource aDomain, Resource aSlot, RDFNode aRange) {
    // The key joins local names, so slot age on domain Person is age:Person; the range is not in
    // the key, so a later call with another range returns the first Slot.
    Slot slot = getSlot(aSlot.getLocalName() + ":" + aDomain.getLocalName());
    if (slot == null) {
      if (workspace.getModel().hasAnnotation(aSlot, "derived", false)) {
        slot = new Query(workspace, aDomain, aSlot, aRange);
      } else {
        slot = new Slot(workspace, aDomain, aSlot, aRange);
      }
      slots.put(aSlot.getLocalName() + ":" + aDomain.getLocalName(), slot);
    }
    return slot;
  }
}
