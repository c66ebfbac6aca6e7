/*
 * Stand-in for the Firebase Realtime Database: see FirebaseDatabase. Turns values into the
 * database's tree (maps of String, Long, Double and Boolean leaves) and back, with the real
 * database's bean rules: public getters and fields out, a no-argument constructor and setters or
 * public fields in; lists are stored as maps keyed "0", "1", ...
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CustomClassMapper {

    private CustomClassMapper() {
    }

    private static TreeMap<String, Object> newNode() {
        return new TreeMap<>(DataSnapshot.KEY_ORDER);
    }

    /** The tree for a value; null, an empty map or an empty list stand for "no value". */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            return value instanceof Double || value instanceof Float ? (Object) n.doubleValue() : (Object) n.longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            // Unlike Firebase, which rejects a map with non-String keys, any key becomes a String
            // here through String.valueOf.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(node, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : arrayItems(value);
            for (int i = 0; i < items.size(); i++) {
                put(node, String.valueOf(i), toTree(items.get(i)));
            }
        } else {
            beanToTree(value, node);
        }
        return node.isEmpty() ? null : node;
    }

    private static List<Object> arrayItems(Object array) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            items.add(java.lang.reflect.Array.get(array, i));
        }
        return items;
    }

    private static void put(TreeMap<String, Object> node, String key, Object tree) {
        if (tree != null) {
            node.put(key, tree);
        }
    }

    private static void beanToTree(Object bean, TreeMap<String, Object> node) {
        for (Method method : bean.getClass().getMethods()) {
            String name = propertyOfGetter(method);
            if (name == null) {
                continue;
            }
            try {
                put(node, name, toTree(method.invoke(bean)));
            } catch (InvocationTargetException | IllegalAccessException e) {
                // An unset Kotlin lateinit property has no value to store.
            }
        }
        for (Field field : bean.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !node.containsKey(field.getName())) {
                try {
                    put(node, field.getName(), toTree(field.get(bean)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** A deep copy of a tree, so a snapshot keeps the state it was taken in. */
    static Object copy(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        TreeMap<String, Object> node = newNode();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
            node.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    /** A map whose keys are 0..n-1 (most of them present) reads as a list, as in the real database. */
    private static boolean isList(Map<?, ?> map) {
        long max = -1;
        for (Object key : map.keySet()) {
            Long index = DataSnapshot.asIndex((String) key);
            if (index == null || index < 0) {
                return false;
            }
            max = Math.max(max, index);
        }
        return max < 2L * map.size();
    }

    /** The tree as the plain Map, List, String, Long, Double and Boolean values getValue() gives. */
    static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<?, ?> map = (Map<?, ?>) tree;
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                int index = Integer.parseInt((String) entry.getKey());
                while (list.size() < index) {
                    list.add(null);
                }
                list.add(toPlain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object tree, Class<T> type) {
        return (T) convert(tree, type);
    }

    private static Object convert(Object tree, Type type) {
        if (tree == null) {
            return null;
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Object.class) {
            return toPlain(tree);
        }
        if (raw == String.class) {
            // Unlike Firebase, which throws when a non-String value is read as a String, any leaf
            // is turned into its text here, and a map gives null.
            return tree instanceof Map ? null : tree.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            // Unlike Firebase, a non-Boolean leaf is parsed as text rather than rejected, so a
            // stored 1 reads as false.
            return tree instanceof Boolean ? tree : Boolean.valueOf(tree.toString());
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            // Unlike Firebase, a text leaf is parsed as a number here, so "12" reads as 12 rather
            // than failing.
            Number n = tree instanceof Number ? (Number) tree : Double.valueOf(tree.toString());
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Long.class || raw == long.class) return n.longValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            return n.doubleValue();
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(tree.toString())) {
                    return constant;
                }
            }
            // Unlike Firebase, which throws when no constant has the stored name, an unknown name
            // reads as null.
            return null;
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new HashMap<>();
            if (tree instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
                    map.put((String) entry.getKey(), convert(entry.getValue(), args.length == 2 ? args[1] : Object.class));
                }
            }
            return map;
        }
        if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
            List<Object> list = new ArrayList<>();
            Object plain = toPlain(tree);
            if (plain instanceof List) {
                for (Object item : (List<?>) plain) {
                    list.add(convert(toTree(item), args.length == 1 ? args[0] : Object.class));
                }
            }
            return list;
        }
        return treeToBean((Map<?, ?>) tree, raw);
    }

    private static Object treeToBean(Map<?, ?> tree, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        }
        for (Map.Entry<?, ?> entry : tree.entrySet()) {
            String key = (String) entry.getKey();
            String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            try {
                Method setter = null;
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                        setter = method;
                    }
                }
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = type.getField(key);
                field.set(bean, convert(entry.getValue(), field.getGenericType()));
            } catch (NoSuchFieldException e) {
                // No setter or field for this key: it is skipped, as the real database does.
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to set " + key + " on " + type.getName() + ": " + e);
            }
        }
        return bean;
    }
}
