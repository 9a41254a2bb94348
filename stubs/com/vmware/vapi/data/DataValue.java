/*
 * Stand-in for the vAPI runtime library: the base of all vAPI data values.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * A value of the vAPI data model.
 */
public interface DataValue {
}
