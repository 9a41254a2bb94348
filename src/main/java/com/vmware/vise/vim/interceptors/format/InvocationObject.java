/*
 * Base type of an invoked object. Jackson writes its type name into an "invokedObject" property,
 * so a VmomiInvocationObject can be read back as that subtype.
 */
package com.vmware.vise.vim.interceptors.format;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "invokedObject")
@JsonSubTypes({
    @JsonSubTypes.Type(value = VmomiInvocationObject.class, name = "VmomiInvocationObject")
})
public class InvocationObject {
    public String id;
    public String vcInstanceUuid;
}
