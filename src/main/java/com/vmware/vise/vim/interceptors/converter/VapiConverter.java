package com.vmware.vise.vim.interceptors.converter;

import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.format.InvocationObject;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;
import com.vmware.vise.vim.interceptors.vapi.metadata.VapiMetadataParser;
import com.vmware.vise.vim.interceptors.vapi.metadata.VapiMetadataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Helper class that creates {@link Invocation} obj that will be saved in a message file,
 * by using the intercepted info from the vapi context.
 */
public class VapiConverter extends ApiConverter {

   /**
    * @inheritDoc
    */
   @Override
   public Invocation convert(ApiInterceptedContext context) {
      // Only vAPI contexts are handled. A null context, or one carrying any other context type,
      // yields no invocation.
      if (context == null || !(context.getContext() instanceof VapiInvocationContext)) {
         return null;
      }
      VapiInvocationContext vapiContext = (VapiInvocationContext) context.getContext();
      // Capture is limited to services whose metadata carries a "Public:" identifier. Every other
      // service call is silently skipped.
      if (!VapiMetadataUtil.existIdentifierPerKey(vapiContext.serviceId, VapiMetadataParser.PUBLIC_SERVICES_KEY)) {
         // The api has no "Public:" identifier. Do not capture anything
         return null;
      }
      return super.convert(context);
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.Argument[] buildInvocationArguments(final ApiInterceptedContext invokeContext) {
      // This cast relies on convert having already checked that the context is a
      // VapiInvocationContext.
      VapiInvocationContext context = (VapiInvocationContext) invokeContext.getContext();
      DataValue input = context.input;
      // The operation input must be a struct whose fields are the call's parameters. Any other
      // input shape yields no arguments.
      if (!isComplexDataValue(input)) {
         // the root method in which is this api invoke should be a model
         return null;
      }
      StructValue structValue = (StructValue) input;
      Set<String> fields = structValue.getFieldNames();
      // An input struct with no fields yields null rather than an empty array.
      if (fields.isEmpty()) {
         return null;
      }
      Collection<Invocation.Argument> arguments = new ArrayList<>(fields.size());

      // Metadata lookup key has the form "serviceId.operationId", e.g. "svc.list".
      String methodName = context.serviceId + "." + context.operationId;
      String[] methodParams = VapiMetadataUtil.getVapiMethodParams(methodName);
      // When metadata lists the parameters, arguments follow the declared parameter order.
      // Otherwise they follow the iteration order of the struct's field-name set.
      if (methodParams != null) {
         for (String paramName : methodParams) {
            DataValue fieldValue = structValue.getField(paramName);
            Invocation.Argument argument = generateInvocationArgumentValue(paramName, fieldValue);
            arguments.add(argument);
         }
      } else {
         for (String field : fields) {
            DataValue fieldValue = structValue.getField(field);
            Invocation.Argument argument = generateInvocationArgumentValue(field, fieldValue);
            arguments.add(argument);
         }
      }
      return arguments.toArray(new Invocation.Argument[0]);
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.AttributeType[] buildInvocationMethodAttributes(final ApiInterceptedContext invokeContext) {
      // vAPI invocations never carry method attributes, so an empty array is returned.
      return new Invocation.AttributeType[0];
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.Method buildInvocationMethod(final ApiInterceptedContext invokeContext) {
      VapiInvocationContext context = (VapiInvocationContext) invokeContext.getContext();
      Invocation.Method invocationMethod = new Invocation.Method();
      invocationMethod.name = context.operationId;
      return invocationMethod;
   }

   /**
    * @inheritDoc
    */
   @Override
   public InvocationObject buildInvocationServiceId(final ApiInterceptedContext invokeContext) {
      VapiInvocationContext context = (VapiInvocationContext) invokeContext.getContext();
      InvocationObject invocationObj = new InvocationObject();
      invocationObj.id = context.serviceId;
      // The node UUID from the vAPI context is recorded as the vCenter instance UUID.
      invocationObj.vcInstanceUuid = context.nodeUuid;
      return invocationObj;
   }

   /**
    * @inheritDoc
    */
   @Override
   public Invocation.ExecutionContext buildInvocationExecutionContext(ApiInterceptedContext invokeContext) {
      VapiInvocationContext vapiContext = (VapiInvocationContext) invokeContext.getContext();
      Invocation.Endpoint endpoint = new Invocation.Endpoint();
      endpoint.url = vapiContext.serviceUrl;
      return new Invocation.ExecutionContext(Invocation.MiddlewareType.vapi, endpoint);
   }

   /**
    * Verify if the dataValue is a simple one: String, numbers, boolean
    *
    * @param dataValue
    * @return
    */
   private boolean isSimpleDataValue(final Object dataValue) {
      // Blob and secret values count as simple, so they are rendered as one string rather than
      // walked recursively.
      return (dataValue instanceof StringValue) || (dataValue instanceof DoubleValue)
            || (dataValue instanceof IntegerValue) || (dataValue instanceof BooleanValue)
            || (dataValue instanceof BlobValue) || (dataValue instanceof SecretValue);
   }

   /**
    * Verify if the dataValue is a list or map
    *
    * @param dataValue
    * @return
    */
   private boolean isListTypeDataValue(final Object dataValue) {
      return (dataValue instanceof ListValue);
   }

   /**
    * Verify if the dataValue is a model
    *
    * @param dataValue
    * @return
    */
   private boolean isComplexDataValue(final Object dataValue) {
      return (dataValue instanceof StructValue);
   }

   /**
    * Extract data from the variableValue to build the Invocation.Argument structure
    *
    * @param variableName
    * @param variableValue is simple value
    * @return
    */
   private Invocation.Argument buildSimpleTypeArgument(String variableName, final Object variableValue) {
      String type = null;
      String value = null;
      if (variableValue instanceof StringValue) {
         type = String.class.getName();
         value = ((StringValue) variableValue).getValue();
      } else if (variableValue instanceof DoubleValue) {
         type = Double.class.getName();
         // Each branch records the Java wrapper class name as the type and the value's string form
         // as the value.
         value = Double.toString(((DoubleValue) variableValue).getValue());
      }
      if (variableValue instanceof IntegerValue) {
         type = Integer.class.getName();
         // IntegerValue holds a long, but the recorded type is still java.lang.Integer.
         value = Long.toString(((IntegerValue) variableValue).getValue());
      } else if (variableValue instanceof BooleanValue) {
         type = Boolean.class.getName();
         value = Boolean.toString(((BooleanValue) variableValue).getValue());
      } else if (variableValue instanceof BlobValue) {
         type = Byte.class.getName();
         // The bytes are decoded with the platform default charset. The recorded type is
         // java.lang.Byte.
         value = new String(((BlobValue) variableValue).getValue());
      } else if (variableValue instanceof SecretValue) {
         type = String.class.getName();
         // The real secret content is never copied. The placeholder from getSecretValue is
         // recorded instead.
         value = getSecretValue();
      }
      return buildInvocationArgument(variableName, type, value);
   }

   /**
    * Extract data from the variableValue to build the Invocation.Argument structure
    *
    * @param variableName
    * @param variableValue is a list or map
    * @return
    */
   private Invocation.Argument buildListTypeArgument(String variableName, final Object variableValue) {
      ListValue listValue = (ListValue) variableValue;
      List<DataValue> list = listValue.getList();
      // An empty list yields a null argument, not an empty array.
      if (list.isEmpty()) {
         return null;
      }
      List<Invocation.Argument> arguments = new ArrayList<>(list.size());

      for (DataValue listElem : list) {
         Invocation.Argument arg = null;
         if (isSimpleDataValue(listElem)) {
            // Every element is recorded under the list's own variable name.
            arg = buildSimpleTypeArgument(variableName, listElem);
         } else {
            arg = generateInvocationArgumentValue(variableName, listElem);
         }
         arguments.add(arg);
      }
      // The array type comes from the first element only. For example, a list of strings gives
      // "java.lang.String[]". A first element that gives no argument, such as a struct without
      // fields, gives "null[]", the type of a list whose first element is null.
      Invocation.Argument firstArg = arguments.get(0);
      String firstType = (firstArg == null) ? "null" : firstArg.type;
      return buildInvocationArgument(variableName, firstType + "[]", arguments.toArray(new Invocation.Argument[0]));
   }

   /**
    * Extract data from the variableValue to build the Invocation.Argument structure
    *
    * @param variableName
    * @param variableValue is a model
    * @return
    */
   private Invocation.Argument buildComplexTypeArgument(String variableName, Object variableValue) {
      // check if the constraint class is an Optional class
      if (variableValue instanceof OptionalValue) {
         OptionalValue optionalValue = (OptionalValue) variableValue;
         // An optional is unwrapped one level before the struct check.
         variableValue = optionalValue.getValue();
      }
      if (variableValue instanceof StructValue) {
         StructValue structValue = (StructValue) variableValue;
         Set<String> fields = structValue.getFieldNames();
         // A struct with no fields yields null instead of an argument with no children.
         if (fields.isEmpty()) {
            return null;
         }
         Collection<Invocation.Argument> arguments = new ArrayList<>(fields.size());
         for (String field : fields) {
            DataValue fieldValue = structValue.getField(field);
            Invocation.Argument argument = generateInvocationArgumentValue(field, fieldValue);
            arguments.add(argument);
         }
         // Struct fields are recursed into, so nested structs and lists become nested arguments
         // typed by the struct name.
         return buildInvocationArgument(variableName, structValue.getName(), arguments.toArray(new Invocation.Argument[0]));
      }
      // Any value that is not a struct after unwrapping is recorded as a null argument under this
      // name.
      return generateInvocationArgumentValue(variableName, null);
   }

   /**
    * Wrap the informations about an argument to build the Invocation.Argument structure
    *
    * @param variableName
    * @param variableValue can be simple, list or model
    * @return
    */
   private Invocation.Argument generateInvocationArgumentValue(final String variableName, Object variableValue) {
      // A missing value becomes an explicit null argument, so the parameter still appears in the
      // output.
      if (variableValue == null) {
         return buildNullArgument(variableName);
      }
      if (variableValue instanceof OptionalValue) {
         variableValue = ((OptionalValue) variableValue).getValue();
      }
      // Dispatch order is simple, then list, then everything else as a model.
      if (isSimpleDataValue(variableValue)) {
         return buildSimpleTypeArgument(variableName, variableValue);
      } else if (isListTypeDataValue(variableValue)) {
         return buildListTypeArgument(variableName, variableValue);
      } else {
         return buildComplexTypeArgument(variableName, variableValue);
      }
   }
}
