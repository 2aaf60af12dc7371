/*
 * Stand-in for the integration server running one adapter action:
 *   AdapterRunner <adapter class> <operation> [name=value ...]   (input document on standard input)
 * It checks the licence, fills the configuration bean, calls init, the operation and cleanup,
 * prints the result on standard output and the Status on standard error.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.xml.namespace.QName;

public final class AdapterRunner {
  private AdapterRunner() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: AdapterRunner <adapter class> <operation> [name=value ...] < input");
      System.exit(2);
    }
    Class<?> adapterClass = Class.forName(args[0]);
    X4Document input = findOperation(adapterClass, args[1]).getParameterCount() == 0 ? null
        : X4DocumentFactory.createX4Document(System.in, "UTF-8", null);
    Status status = new Status();
    try {
      print(run((Adapter) adapterClass.getDeclaredConstructor().newInstance(), args[1], input, status,
          Arrays.copyOfRange(args, 2, args.length)));
    } catch (Exception e) {
      System.err.println("Action failed in " + adapterClass.getSimpleName() + "." + args[1] + ":");
      e.printStackTrace();
      status.setError();
    }
    System.err.println(status);
    System.exit(status.isError() ? 1 : 0);
  }

  /**
   * The server's part for one action: the licence reaction, the configuration bean filled from
   * name=value settings, init, the operation (with the input where it takes one), cleanup. An
   * exception out of the operation is thrown on as it is.
   */
  public static Object run(Adapter adapter, String operationName, X4Document input, Status status,
                           String... settings) throws Exception {
    checkLicence(adapter.getClass());
    for (String setting : settings) {
      int equals = setting.indexOf('=');
      configure(adapter.getConfigurationBean(), setting.substring(0, equals), setting.substring(equals + 1));
    }
    Method operation = findOperation(adapter.getClass(), operationName);
    adapter.init(status, System.currentTimeMillis());
    try {
      return operation.getParameterCount() == 0 ? operation.invoke(adapter) : operation.invoke(adapter, input);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Exception) {
        throw (Exception) e.getCause();
      }
      throw (Error) e.getCause();
    } finally {
      adapter.cleanup();
    }
  }

  /** No licence is available here, so the adapter's declared reaction to a violation is followed. */
  private static void checkLicence(Class<?> adapterClass) {
    RequiresLicense licence = adapterClass.getAnnotation(RequiresLicense.class);
    if (licence == null) {
      return;
    }
    System.err.println("WARNING: no licence available for " + adapterClass.getName() + "; reaction: "
        + licence.violationReaction());
    if (licence.violationReaction() != Reaction.Log) {
      throw new IllegalStateException("Licence violation: " + adapterClass.getName() + " is not run");
    }
  }

  private static void configure(Object bean, String name, String text) throws ReflectiveOperationException {
    for (Method setter : bean.getClass().getMethods()) {
      if (setter.getName().equalsIgnoreCase("set" + name) && setter.getParameterCount() == 1) {
        Class<?> type = setter.getParameterTypes()[0];
        Object value = type == boolean.class || type == Boolean.class ? Boolean.valueOf(text)
            : type == int.class || type == Integer.class ? Integer.valueOf(text) : text;
        setter.invoke(bean, value);
        return;
      }
    }
    throw new IllegalArgumentException("No parameter " + name + " in " + bean.getClass().getName());
  }

  private static Method findOperation(Class<?> adapterClass, String name) {
    for (Method method : adapterClass.getMethods()) {
      AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
      if (operation != null && operation.name().equals(name)) {
        return method;
      }
    }
    throw new IllegalArgumentException("No operation " + name + " in " + adapterClass.getName());
  }

  private static void print(Object result) throws Exception {
    if (result instanceof X4Document) {
      System.out.write(((X4Document) result).getAsByteArray());
      System.out.println();
    } else if (result != null) {
      Marshaller marshaller = JAXBContext.newInstance(result.getClass()).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      marshaller.marshal(bean(result), System.out);
    }
    System.out.flush();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static JAXBElement<?> bean(Object result) {
    return new JAXBElement(new QName(result.getClass().getSimpleName()), result.getClass(), result);
  }
}
