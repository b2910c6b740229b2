/*
 * Holds components and wires them together by reflection. Every add appends the component, gives a
 * BaseComponent its back reference and then runs injection again over every held component, so the
 * work for n components grows with n squared times their fields. Shared EventSource instances live
 * in the sources map for the life of the container.
 */
package com.telridor.tgmc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds components in the order they were added and fills their {@link Inject} fields.
 * <p>
 * A field of type {@link EventSource} gets the container's source for the field's generic type
 * (so {@code EventSource<RequestEvent>} and {@code EventSource<ResultEvent>} are different
 * sources, shared by every component that injects the same type). Any other field gets the first
 * other held component assignable to the field type. Fields still null are filled again on each
 * later add, so components may be added in any order.
 */
public class Container {
    /**
     * Order matters: get and resolve return the first match, so the earliest added assignable
     * component wins.
     */
    private final List<Object> components = new ArrayList<>();
    /**
     * Keyed by the field's generic Type; two EventSource<RequestEvent> fields give equal Types and
     * so share a source, while a raw EventSource field is keyed by the class itself and gets a
     * separate one.
     */
    private final Map<Type, EventSource<?>> sources = new HashMap<>();

    /** Adds a component, sets this container on it if it is a {@link BaseComponent} and injects. */
    public <T> T add(T component) {
        if (component == null) {
            // Null is rejected before the list changes, so the list never holds null.
            throw new IllegalArgumentException("component is null");
        }
        components.add(component);
        if (component instanceof BaseComponent) {
            ((BaseComponent) component).setContainer(this);
        }
        // Every held component is injected again, not only the new one, because the new one may
        // fill fields of earlier components.
        for (Object held : components) {
            inject(held);
        }
        // Returns the argument so a caller can add a component and keep a reference in one
        // expression.
        return component;
    }

    /** Returns the held components of the given type, in the order they were added. */
    public <T> List<T> getAll(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object component : components) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
        }
        return result;
    }

    /** Returns the first held component of the given type, or null if there is none. */
    public <T> T get(Class<T> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    // Fills the still-null @Inject fields of target, including private and inherited ones.
    private void inject(Object target) {
        // Walks up to Object, so @Inject fields declared in superclasses are filled too.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped even when annotated, since they do not belong to one
                // component.
                if (!field.isAnnotationPresent(Inject.class) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // A field that is already set is left alone, which keeps earlier injections
                    // and values the component set itself.
                    if (field.get(target) != null) {
                        continue;
                    }
                    Object value = resolve(field, target);
                    // With no match the field stays null for a later add to fill.
                    if (value != null) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException e) {
                    // Wraps the checked exception, so add needs no throws clause and the failure
                    // reaches its caller.
                    throw new IllegalStateException("cannot inject " + field, e);
                }
            }
        }
    }

    private Object resolve(Field field, Object target) {
        // The class must match exactly, so a field typed as a subclass of EventSource goes through
        // the component search below instead.
        if (field.getType() == EventSource.class) {
            return sources.computeIfAbsent(field.getGenericType(), t -> new EventSource<>());
        }
        for (Object component : components) {
            // A component is never injected into itself, even when it matches its own field type.
            if (component != target && field.getType().isInstance(component)) {
                return component;
            }
        }
        return null;
    }
}
