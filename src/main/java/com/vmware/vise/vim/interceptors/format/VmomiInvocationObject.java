/*
 * Invoked-object subtype that adds type and value strings to the inherited id fields.
 */
package com.vmware.vise.vim.interceptors.format;

public class VmomiInvocationObject extends InvocationObject {
    public String type;
    public String value;
}
