// Host example: finds the @Mod and @EventBusSubscriber classes on the class path and loads the mods as NeoForge's loader does.
package example;

import com.atsuishio.superbwarfare.api.event.RegisterContainersEvent;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class ModLoader {
    final Dist dist;
    /** The loaded mods by id, in load order (sorted by id); each container holds that mod's bus. */
    final Map<String, ModContainer> mods = new LinkedHashMap<>();
    final Map<String, Object> instances = new LinkedHashMap<>();

    ModLoader(Dist dist) {
        this.dist = dist;
    }

    /** Scans the class path (classes of any visibility, as the loader does), makes a container (and mod bus) per @Mod id, then constructs each mod and registers its subscribers. */
    void load() {
        List<Class<?>> modClasses;
        List<Class<?>> subscribers;
        // Scans the whole class path. ignoreClassVisibility also finds package-private classes.
        // Names are turned into classes before the try closes the scan.
        try (ScanResult scan = new ClassGraph().enableAnnotationInfo().ignoreClassVisibility().scan()) {
            modClasses = classes(scan.getClassesWithAnnotation(Mod.class.getName()).getNames());
            subscribers = classes(scan.getClassesWithAnnotation(EventBusSubscriber.class.getName()).getNames());
        }
        // Sorts by natural String order of the id, so "a" loads before "b" and uppercase ids
        // before lowercase ones. The sort is stable for equal ids.
        modClasses.sort(Comparator.comparing(type -> type.getAnnotation(Mod.class).value()));
        // Every mod is in ModList before any is constructed, so a constructor can ask which mods are loaded.
        for (Class<?> type : modClasses) {
            mods.put(type.getAnnotation(Mod.class).value(), new ModContainer(type.getAnnotation(Mod.class).value()));
        }
        for (Class<?> type : modClasses) {
            String id = type.getAnnotation(Mod.class).value();
            // Each mod is constructed before its own subscribers register, and after all earlier
            // mods' subscribers have registered.
            instances.put(id, construct(type, mods.get(id)));
            for (Class<?> subscriber : subscribers) {
                EventBusSubscriber info = subscriber.getAnnotation(EventBusSubscriber.class);
                // Registers a subscriber only for the mod being loaded, and only when its value
                // list holds this dist. For example, value {CLIENT} is skipped on a SERVER loader.
                // Bus MOD means the mod's own bus; any other bus value means the game bus.
                if (info.modid().equals(id) && Arrays.asList(info.value()).contains(dist)) {
                    IEventBus bus = info.bus() == EventBusSubscriber.Bus.MOD ? mods.get(id).getEventBus() : NeoForge.EVENT_BUS;
                    bus.register(subscriber);
                }
            }
        }
        // Counts subscriber classes per modid, then removes loaded ids, leaving only ids no @Mod
        // class has. For example, two classes for an unloaded "x" give {x=2}. Classes skipped for
        // the wrong dist are not counted, because their mod is loaded. TreeMap prints ids in
        // alphabetical order.
        Map<String, Integer> orphans = new TreeMap<>();
        for (Class<?> subscriber : subscribers) {
            orphans.merge(subscriber.getAnnotation(EventBusSubscriber.class).modid(), 1, Integer::sum);
        }
        orphans.keySet().removeAll(mods.keySet());
        if (!orphans.isEmpty()) {
            System.err.println("[host] @EventBusSubscriber classes of mods not loaded (mod id=count), skipped: " + orphans);
        }
    }

    /** The mod-bus events in the loader's order: registries, ticket controllers, attributes, common setup, payloads, creative tabs, then the client ones. */
    void fireLoadingEvents() {
        // Iterates a snapshot of the root registry, so registries added by listeners while events
        // run get no RegisterEvent here.
        for (Registry<?> registry : toList(BuiltInRegistries.REGISTRY)) {
            post(new RegisterEvent(registry.key(), registry));
        }
        post(new RegisterTicketControllersEvent());
        post(new EntityAttributeCreationEvent());
        post(new FMLCommonSetupEvent());
        // SuperbWarfare's own mod-bus event, which it posts to every mod during setup.
        post(new RegisterContainersEvent());
        post(new RegisterPayloadHandlersEvent());
        // Copies the tab ids first, as above. For each tab, the event carries that tab's key and
        // whatever output buildContents passes to the callback, so every mod adds entries to the
        // same output.
        for (ResourceLocation id : new ArrayList<>(BuiltInRegistries.CREATIVE_MODE_TAB.keySet())) {
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            BuiltInRegistries.CREATIVE_MODE_TAB.get(id).buildContents(new CreativeModeTab.ItemDisplayParameters(true),
                    output -> post(new BuildCreativeModeTabContentsEvent(key, output)));
        }
        // Client events fire only on CLIENT, after every common event, with FMLClientSetupEvent
        // last.
        if (dist == Dist.CLIENT) {
            post(new RegisterKeyMappingsEvent());
            post(new RegisterClientReloadListenersEvent());
            post(new ModelEvent.RegisterGeometryLoaders());
            post(new ModelEvent.RegisterAdditional());
            post(new RegisterColorHandlersEvent.Item());
            post(new EntityRenderersEvent.RegisterRenderers());
            post(new RegisterGuiLayersEvent());
            post(new RegisterMenuScreensEvent());
            post(new FMLClientSetupEvent());
        }
    }

    /** Posts one event to every mod bus, in load order. */
    void post(Event event) {
        for (ModContainer container : mods.values()) {
            // The same event object goes to each bus in turn, so a listener of an earlier mod sees
            // it first, and later mods see any changes it made.
            container.getEventBus().post(event);
        }
    }

    // The constructor with the most parameters that are all IEventBus, ModContainer or Dist.
    private Object construct(Class<?> type, ModContainer container) {
        List<Constructor<?>> constructors = new ArrayList<>(Arrays.asList(type.getConstructors()));
        // Sorts by descending parameter count. Ties keep getConstructors order, which is
        // unspecified. For example, with (IEventBus, Dist) and (), the first is tried with the bus
        // and dist. (IEventBus, String) fails on the String and falls through. A no-argument
        // constructor always fits.
        constructors.sort(Comparator.comparingInt(c -> -c.getParameterCount()));
        for (Constructor<?> constructor : constructors) {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean fits = true;
            for (int i = 0; i < params.length; i++) {
                args[i] = params[i] == IEventBus.class ? container.getEventBus()
                        : params[i] == ModContainer.class ? container : params[i] == Dist.class ? dist : null;
                // The match is exact, so a parameter typed as Object or any other supertype gets
                // null and rejects that constructor.
                fits &= args[i] != null;
            }
            if (!fits) {
                continue;
            }
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                // Unwraps what the constructor itself threw. Other reflective failures, such as an
                // abstract class, are wrapped as they are.
                throw new IllegalStateException("Constructing mod " + type.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only public constructors are looked at, so a class with only non-public ones ends up
        // here.
        throw new IllegalStateException(type.getName() + " has no public constructor of IEventBus, ModContainer, Dist");
    }

    private static List<Class<?>> classes(List<String> names) {
        List<Class<?>> result = new ArrayList<>();
        for (String name : names) {
            try {
                // Loads without running static initializers, so they run only when a mod is
                // constructed or a subscriber is registered.
                result.add(Class.forName(name, false, ModLoader.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Copies any Iterable into a new ArrayList in iteration order.
     */
    private static <T> List<T> toList(Iterable<T> values) {
        List<T> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }
}
