/*
 * Provides the built-in "svc" command set for listing and controlling layers, modules, components,
 * services and configuration PIDs. Each public command method takes the output stream first,
 * followed by options and arguments described through Descriptor, Parameter and Argument
 * annotations. It queries one of the three services fetched once in the constructor and prints a
 * table whose columns are separated by "| ". Variable column widths come from calcWidth, which
 * finds the longest value with a given minimum. dashIfNull and nameAndVersion turn missing values
 * into printable text, and printMapIndent prints nested configuration maps as indented lines.
 */
package org.evdevia.svc.runner.sshd.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.evdevia.svc.api.ComponentInfo;
import org.evdevia.svc.api.ComponentLayerInfo;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigPidInfo;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ModuleInfo;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceInfo;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;

@Descriptor("Core svc-runner commands.")
public class SvcCommands implements CommandSet {
    /**
     * Each name matches a public method below; getCommands returns this list unchanged.
     */
    private static final List<String> COMMANDS = List.of("config", "layers", "ls", "pids", "modules", "services", "start", "stop", "reload");

    /**
     * Returns the length of the longest non-null string the accessor yields, but never less than
     * w0. For example, with w0 4 and the names "core" and "runner-sshd", it returns 11; an empty
     * list returns 4.
     */
    protected static <T> int calcWidth(List<T> lst, int w0, Function<T, String> accessor) {
        int w1 = w0;
        for (var x : lst) {
            var y = accessor.apply(x);
            if (y != null) {
                int yw = y.length();
                if (yw > w1) {
                    w1 = yw;
                }
            }
        }
        return w1;
    }

    private final ServiceRegistry serviceRegistry;
    private final ComponentManager componentManager;
    private final ConfigurationEngine configurationEngine;

    /**
     * The three services are looked up once here and reused by every command call.
     */
    public SvcCommands(ServiceContext svcCtxt) {
        this.serviceRegistry = svcCtxt.getService(ServiceRegistry.class).get();
        this.componentManager = svcCtxt.getService(ComponentManager.class).get();
        this.configurationEngine = svcCtxt.getService(ConfigurationEngine.class).get();
    }

    @Override
    public List<String> getCommands() {
        return COMMANDS;
    }


    @Descriptor("Show module layers.")
    public void layers(PrintStream out) {
        List<ComponentLayerInfo> layers = componentManager.listLayers();
        // Fixed ten-character columns only pad; longer labels push the rest of the row to the
        // right.
        String fmt = "| %-10s| %-10s| %s";
        out.println(String.format(Locale.ENGLISH, fmt, "ID", "Parent", "Path"));
        for (var layer : layers) {
            // A layer with no parent prints "-".
            out.println(String.format(Locale.ENGLISH, fmt, layer.getLabel(), dashIfNull(layer.getParent()), layer.getPath()));
        }
    }

    private static final String nameAndVersion(ModuleInfo mi) {
        if (mi.getVersion().isPresent()) {
            return mi.getName() + "@" + mi.getVersion().get();
        }
        return mi.getName();
    }


    @Descriptor("List modules.")
    public void modules(
            PrintStream out,
            @Descriptor("Show module locations, too.") @Parameter(names = { "-l", "--locations" }, presentValue = "true", absentValue = "false") boolean locations,
            @Descriptor("An optional list of layers to list modules of.") @Argument("layer") String[] layers
    ) {
        final List<ModuleInfo> modules;
        // Without arguments all modules are listed; otherwise the per-layer lists are joined in
        // argument order, so naming a layer twice lists its modules twice.
        if (layers == null || layers.length == 0) {
            modules = componentManager.listModules();
        } else {
            modules = new ArrayList<>(256);
            for (var layer : layers) {
                modules.addAll(componentManager.listModules(layer));
            }
        }
        if (locations) {
            // The minimum width of 12 is the length of the "Name@Version" header.
            int w1 = calcWidth(modules, 12, mi -> nameAndVersion(mi));
            String fmt = "| %-10s| %-" + w1 + "s| %s";
            out.println(String.format(Locale.ENGLISH, fmt, "Layer", "Name@Version", "Location"));
            for (var mi : modules) {
                var loc = mi.getLocation();
                // A module with no location prints "-".
                var locationText = loc.isPresent() ? loc.get().toString() : "-";
                out.println(String.format(Locale.ENGLISH, fmt, mi.getLayer(), nameAndVersion(mi), locationText));
            }
        } else {
            String fmt = "| %-10s| %s";
            out.println(String.format(Locale.ENGLISH, fmt, "Layer", "Name@Version"));
            for (var mi : modules) {
                out.println(String.format(Locale.ENGLISH, fmt, mi.getLayer(), nameAndVersion(mi)));
            }
        }
    }


    @Descriptor("List components.")
    public void ls(
            PrintStream out,
            @Descriptor("Show modules, too.") @Parameter(names = { "-l", "--modules" }, presentValue = "true", absentValue = "false") boolean modules,
            @Descriptor("An optional list of filters [layer/]module[@version] to list modules of.") @Argument("filter") String[] filters
    ) {
        final List<ComponentInfo> components;
        if (filters == null || filters.length == 0) {
            components = componentManager.listComponents();
        } else {
            components = new ArrayList<>(256);
            for (var filter : filters) {
                components.addAll(componentManager.listComponents(filter));
            }
        }
        // The minimum of 4 is the length of the "Name" header.
        int w1 = calcWidth(components, 4, ComponentInfo::getName);
        // Without -l the table has three columns; with it, a Module column is added.
        String fmt = modules ? "| %-" + w1 + "s| %-10s| %3s | %s" : "| %-" + w1 + "s| %-10s| %s";
        if (modules) {
            out.println(String.format(Locale.ENGLISH, fmt, "Name", "State", "Pri", "Module"));
        } else {
            out.println(String.format(Locale.ENGLISH, fmt, "Name", "State", "Pri"));
        }
        // Rows switch Pri from %3s to %3d, so getPriority must return an integral value or
        // formatting throws.
        fmt = modules ? "| %-" + w1 + "s| %-10s| %3d | %s" : "| %-" + w1 + "s| %-10s| %3d";
        for (var component : components) {
            if (modules) {
                out.println(String.format(Locale.ENGLISH, fmt, component.getName(), component.getState(), component.getPriority(), nameAndVersion(component.getModule())));
            } else {
                out.println(String.format(Locale.ENGLISH, fmt, component.getName(), component.getState(), component.getPriority()));
            }
        }
    }


    @Descriptor("Start given components")
    public void start(
            PrintStream out,
            @Descriptor("Component list [layer/]module[@version] services to start")
            @Argument("component") String[] components
    ) {
        for (var component : components) {
            // Each name is printed before its start call, so the output shows which component was
            // being handled if that call fails.
            out.println("Starting component [" + component + "]");
            componentManager.startComponent(component);
        }
    }


    @Descriptor("Stop given components")
    public void stop(
            PrintStream out,
            @Descriptor("Component list [layer/]module[@version] services to stop")
            @Argument("component") String[] components
    ) {
        for (var component : components) {
            out.println("Stopping component [" + component + "]");
            componentManager.stopComponent(component);
        }
    }


    @Descriptor("Reload the given layer.")
    public void reload(
            PrintStream out,
            @Descriptor("Timeout in seconds to wait for the stop of components.") @Parameter(names = { "-t", "--timeout" }, absentValue = "10") int timeout,
            @Descriptor("Name of layer to reload.") @Argument("layer") String layer
    ) {
        out.println("Reloading layer [" + layer + "]");
        // The option is given in seconds and converted to milliseconds: the default "10" becomes
        // 10000.
        componentManager.reloadLayer(layer, timeout * 1000L);
    }


    @Descriptor("List registered services")
    public void services(
            PrintStream out,
            @Descriptor("Optional list of interfaces to list") @Argument("interface") String[] ifaces
    ) {
        List<ServiceInfo> services;
        // As with modules, no arguments means all services; otherwise the per-interface results
        // are joined in argument order.
        if (ifaces == null || ifaces.length == 0) {
            services = serviceRegistry.listServices();
        } else {
            services = new ArrayList<>(512);
            for (var iface : ifaces) {
                services.addAll(serviceRegistry.listServices(iface));
            }
        }
        // The Interface and Key columns are sized separately from their longest values.
        int w1 = calcWidth(services, 8, ServiceInfo::getIface);
        int w2 = calcWidth(services, 3, ServiceInfo::getKey);
        String fmt = "| %-" + w1 + "s| %-" + w2 + "s| %s";
        out.println(String.format(Locale.ENGLISH, fmt, "Interface", "Key", "Implementation"));
        for (var s : services) {
            out.println(String.format(Locale.ENGLISH, fmt, s.getIface(), s.getKey(), s.getImplementation()));
        }
    }

    /**
     * Keeps optional values from printing as the word "null".
     */
    private static final String dashIfNull(Object x) {
        if (x == null)
            return "-";
        return x.toString();
    }


    @Descriptor("Show config PIDs.")
    public void pids(
            PrintStream out,
            @Descriptor("Show locations, too.") @Parameter(names = { "-l", "--locations" }, presentValue = "true", absentValue = "false") boolean locations) {
        final List<ConfigPidInfo> pids = configurationEngine.listPids();
        // The minimum of 3 is the length of the "PID" header, and 8 below is the length of
        // "Location".
        int w1 = calcWidth(pids, 3, ConfigPidInfo::getPid);
        if (locations) {
            int w2 = calcWidth(pids, 8, ConfigPidInfo::getLocation);
            String fmt = "| %-" + w1 + "s| %-" + w2 + "s|%4s |%4s";
            out.println(String.format(Locale.ENGLISH, fmt, "PID", "Location", "Keys", "Listeners"));
            for (var p : pids) {
                // Key and listener counts may be null and then print "-".
                out.println(String.format(Locale.ENGLISH, fmt, p.getPid(), dashIfNull(p.getLocation()), dashIfNull(p.getNkeys()), dashIfNull(p.getNlisteners())));
            }
        } else {
            String fmt = "| %-" + w1 + "s|%4s |%4s";
            out.println(String.format(Locale.ENGLISH, fmt, "PID", "Keys", "Listeners"));
            for (var p : pids) {
                out.println(String.format(Locale.ENGLISH, fmt, p.getPid(), dashIfNull(p.getNkeys()), dashIfNull(p.getNlisteners())));
            }
        }
    }

    /**
     * Keys are printed in sorted order, and a nested map is printed as "key:" followed by its own
     * entries two spaces deeper. For example, {b=1, a={x=2}} at indent 1 prints "  a:", "    x:
     * 2", "  b: 1". Any other value, such as a list, is printed through its toString.
     */
    private static void printMapIndent(PrintStream out, int indent, Map<String, ?> map) {
        String pfx = "  ".repeat(indent);
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        for (var key : keys) {
            var v = map.get(key);
            if (v instanceof Map sub) {
                out.println(pfx + key + ":");
                printMapIndent(out, indent + 1, sub);
            } else {
                out.println(pfx + key + ": " + v);
            }
        }
    }


    @Descriptor("Show content of config PID.")
    public void config(
            PrintStream out,
            @Descriptor("Config PIDs to list") @Argument("pid") String[] pids
    ) {
        // A PID that is not loaded prints a notice, and the loop moves on to the next one.
        for (var pid : pids) {
            var cfg = configurationEngine.getPid(pid);
            if (cfg.isEmpty()) {
                out.println("PID " + pid + " not loaded.");
            } else {
                out.println("PID " + pid + ":");
                // Starts at indent 1 so the entries sit under the "PID ...:" heading.
                printMapIndent(out, 1, cfg.get().getContent());
            }
        }
    }
}
