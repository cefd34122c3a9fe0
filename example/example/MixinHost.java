// Host example: the loader's mixin step. The Mixin library applies the mods' configs as classes load; this is its service.
package example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterDefault;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** The Mixin service of the host (META-INF/services): class bytes from the class path, and the transformer it is offered. */
public class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /**
     * The class loader that loaded this service. The agent transformer rewrites only classes this
     * loader defines, and all class bytes, resources and findClass lookups go through it, so mixin
     * configs and their target classes must be on its class path.
     */
    static final ClassLoader LOADER = MixinHost.class.getClassLoader();
    /**
     * Set only in offer, when Mixin hands over its transformer factory. Until then a class LOADER
     * defines hits the catch in the agent transformer, is reported as an error and loads
     * unchanged.
     */
    public static IMixinTransformer transformer;
    /** The Mixin errors so far, each also printed, as a launcher's log shows them. */
    public static final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Read and set only inside the synchronized start, so the bootstrap, the configs and the agent
     * transformer are set up at most once per JVM.
     */
    private static boolean started;

    /** As the loader does before any mod class loads: the side, each config of neoforge.mods.toml, the DEFAULT phase, then every loading class through the transformer. */
    public static synchronized void start(boolean client) throws Exception {
        // A second call returns at once, even with a different client flag, so the side chosen by
        // the first call stays.
        if (started) {
            return;
        }
        started = true;
        MixinBootstrap.init();
        // Sets the same side on all three phases, so a config picked up in any of them sees it.
        // For example, client true gives CLIENT on PREINIT, INIT and DEFAULT.
        for (MixinEnvironment.Phase each : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(each).setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        }
        // getResourceAsStream yields the first resource of that name that LOADER finds, so when
        // several jars carry a mods.toml, only one of them contributes configs.
        try (InputStream toml = LOADER.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            // Finds every `config = "..."` pair anywhere in the text, whatever TOML table it sits
            // in. For example, `config = "a.mixins.json"` adds a.mixins.json. The bytes are
            // decoded with the platform default charset.
            Matcher config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.readAllBytes()));
            while (config.find()) {
                Mixins.addConfiguration(config.group(1));
            }
        }
        // gotoPhase is not public, so it is reached by reflection. The null target works because
        // it is static. INIT is entered before DEFAULT, in that order.
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Attaches an agent to the running JVM. The transformer then sees classes defined after
        // this point, so classes already loaded, such as this one, are never transformed.
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                try {
                    // Returning null tells the JVM to keep the original bytes. Classes of other
                    // loaders and classes without a name are left alone. An internal name such as
                    // a/b/C becomes a.b.C for both name arguments.
                    return loader == LOADER && name != null ? transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes) : null;
                } catch (Throwable error) {
                    // Any failure is recorded at ERROR, which puts it in errors, and the class
                    // still loads, untransformed, instead of failing to load.
                    report(Level.ERROR, name + ": " + error + (error.getCause() == null ? "" : " caused by " + error.getCause()));
                    return null;
                }
            }
        });
    }

    /** The console with the mixins applied: the step first, then the host (README). */
    public static void main(String[] args) throws Exception {
        // Client mode when any argument is exactly --client. start runs before Host.main, so
        // Host's classes load with the transformer already installed.
        start(List.of(args).contains("--client"));
        Host.main(args);
    }

    @Override
    public void offer(IMixinInternal internal) {
        // Only the transformer factory is kept. Every offered object, that one included, still
        // goes on to the superclass.
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
        super.offer(internal);
    }

    static void report(Level level, String message) {
        // Passes only levels declared no later than WARN in Level's order, in which more severe
        // levels come first. With Mixin's order, FATAL, ERROR and WARN are printed, and INFO,
        // DEBUG and TRACE are dropped.
        if (level.compareTo(Level.WARN) <= 0) {
            System.err.println("[mixin] " + level + " " + message);
            // WARN is printed but not recorded, so errors holds only the more severe messages.
            if (level != Level.WARN) {
                errors.add(message);
            }
        }
    }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterDefault(name) {
            @Override
            public void log(Level level, String message, Object... params) {
                // Each param fills the next {} in turn, and quoteReplacement keeps $ and \ in a
                // value literal. For example, "Mixin {} failed for {}" with params "a" and "b"
                // gives "Mixin a failed for b". Params beyond the last placeholder are dropped.
                for (Object param : params) {
                    message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(param)));
                }
                report(level, message);
            }

            @Override
            public void log(Level level, String message, Throwable error) {
                // Only the throwable's toString is kept, with no stack trace.
                report(level, message + ": " + error);
            }

            @Override
            public void catching(Level level, Throwable error) {
                report(level, error.toString());
            }
        };
    }

    @Override
    public String getName() {
        return "Host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        // This service supplies no transformer provider, class tracker or audit trail; each of
        // these getters returns null.
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        // A new virtual container named after getName on each call.
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Mixin's config files named in start are looked up through this, so they must be
        // resources of LOADER.
        return LOADER.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // The one-argument form always initializes the class it finds.
        return Class.forName(name, true, LOADER);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        // The shorter overloads default to full reading with flags 0, but the runTransformers flag
        // has no effect in the three-argument form.
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // The node is always parsed from the class file as stored, for example a.b.C from
        // a/b/C.class, never from transformed bytes.
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            // readerFlags go straight to ClassReader.accept. With 0 the whole class is parsed,
            // debug info and frames included.
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    /** The global properties, in a map. */
    public static class Properties implements IGlobalPropertyService {
        /**
         * A plain HashMap keyed by property name. A property never set reads as null.
         */
        private final Map<String, Object> values = new HashMap<>();

        /**
         * As a record, two keys resolved from the same name are equal, and all lookups use only
         * the name.
         */
        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            // Casting to Key means only keys from resolveKey work. The unchecked (T) cast makes a
            // wrong-typed read fail at the caller's assignment, not here.
            return (T) values.get(((Key) key).name());
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(((Key) key).name(), value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            // getOrDefault returns a stored null as null, because the key is present. The default
            // is used only when the name was never set.
            return (T) values.getOrDefault(((Key) key).name(), defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(((Key) key).name());
            // Any stored type is turned into text by toString. For example, Boolean.TRUE gives
            // "true".
            return value == null ? defaultValue : value.toString();
        }
    }
}
