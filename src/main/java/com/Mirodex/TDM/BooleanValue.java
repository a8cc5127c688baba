package com.Mirodex.TDM;

/** 
 * BooleanValues are special in that there are only two instances (one for true
 * and one for false). One of these instances is retrieved using the 
 * conditional factory method. 
 */
public class BooleanValue extends Value {
    
    /** TRUE and FALSE BooleanValues */
    public static final BooleanValue TRUE  = new BooleanValue(true);    
    public static final BooleanValue FALSE = new BooleanValue(false);
    
    /** State */
    boolean booleanValue;
    
    /** BooleanValue ctor */
    BooleanValue(boolean bv) {
        super();
        booleanValue = bv;
    }

    /** Factory makeValue returns either TRUE or FALSE BooleanValue accessor */
    public static BooleanValue makeValue(boolean bv) {
        // Always hands back one of the two shared instances, so BooleanValues from this factory
        // can be compared with == as well as equals.
        return (bv ? BooleanValue.TRUE : BooleanValue.FALSE);
    }
    
    /** Turn into appropriate boolean etc */
    public Object unbox() { return booleanValue; } 

    /**
     * Primitive form of unbox, avoiding the boxed Boolean that unbox returns.
     */
    public boolean unboxBooleanValue() { return booleanValue; } 
}
