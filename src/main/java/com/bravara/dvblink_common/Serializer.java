package com.bravara.dvblink_common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.MXParserDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * Base of the data classes, and their XML form through XStream. Element names are
 * lower_snake_case: a class is named after its simple name (ChannelsList: channels_list), a field
 * after its own name (DVBLinkID: dvb_link_id, ChannelIDs: channel_ids); an @XStreamAlias on a
 * class or field wins. Objects are built through their no-argument constructors, so field
 * initialisers hold for every element that the XML leaves out. Plain Java only: the stand-in
 * server uses it outside Android.
 */
public class Serializer {
	static final String PACKAGE = "com.bravara.";
	static final Map<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();
	static final Set<Class<?>> registered = new HashSet<Class<?>>();
	static final Map<Class<?>, Map<String, String>> members = new ConcurrentHashMap<Class<?>, Map<String, String>>();
	static final XStream xstream = create();

	static XStream create() {
		XStream x = new XStream(new PureJavaReflectionProvider(), new MXParserDriver(new XmlFriendlyNameCoder("_-", "_"))) {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new SnakeCaseMapper(next);
			}
		};
		x.allowTypesByWildcard(new String[] { "com.bravara.**", "java.util.**" });
		x.addImplicitCollection(ListBase.class, "items");
		return x;
	}

	public static String serialize(Object o) {
		register(o.getClass());
		return xstream.toXML(o);
	}

	/** The object of class c that the XML holds, or null for null, empty or unreadable XML. */
	public static Object deserialize(String xml, Class<?> c) {
		if (xml == null || xml.isEmpty())
			return null;
		try {
			register(c);
			Object o = xstream.fromXML(xml);
			return c.isInstance(o) ? o : null;
		} catch (Exception e) {
			return null;
		}
	}

	static boolean ours(Class<?> c) {
		return c != null && c.getName().startsWith(PACKAGE);
	}

	static String snake(String name) {
		return name.replace("IDs", "Ids").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
	}

	static String className(Class<?> c) {
		XStreamAlias a = c.getAnnotation(XStreamAlias.class);
		return a != null ? a.value() : snake(c.getSimpleName());
	}

	/** Makes the element names of c and of every class its fields and list items can hold known. */
	static synchronized void register(Type t) {
		if (t instanceof ParameterizedType) {
			register(((ParameterizedType)t).getRawType());
			for (Type a : ((ParameterizedType)t).getActualTypeArguments())
				register(a);
			return;
		}
		if (!(t instanceof Class) || !ours((Class<?>)t) || !registered.add((Class<?>)t))
			return;
		Class<?> c = (Class<?>)t;
		if (!classes.containsKey(className(c)))
			classes.put(className(c), c);
		register(c.getGenericSuperclass());
		for (Field f : c.getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()))
				register(f.getGenericType());
	}

	/** Field name to element name of every field of c and its base classes. */
	static Map<String, String> members(Class<?> c) {
		Map<String, String> m = members.get(c);
		if (m == null) {
			m = new HashMap<String, String>();
			for (Class<?> k = c; k != null; k = k.getSuperclass())
				for (Field f : k.getDeclaredFields()) {
					XStreamAlias a = f.getAnnotation(XStreamAlias.class);
					if (!m.containsKey(f.getName()))
						m.put(f.getName(), a != null ? a.value() : snake(f.getName()));
				}
			members.put(c, m);
		}
		return m;
	}

	static class SnakeCaseMapper extends MapperWrapper {
		SnakeCaseMapper(Mapper next) {
			super(next);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public String serializedClass(Class type) {
			return ours(type) ? className(type) : super.serializedClass(type);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public Class realClass(String elementName) {
			Class<?> c = classes.get(elementName);
			return c != null ? c : super.realClass(elementName);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public String serializedMember(Class type, String memberName) {
			String name = ours(type) ? members(type).get(memberName) : null;
			return name != null ? name : super.serializedMember(type, memberName);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public String realMember(Class type, String serialized) {
			if (ours(type))
				for (Map.Entry<String, String> e : members(type).entrySet())
					if (e.getValue().equals(serialized))
						return e.getKey();
			return super.realMember(type, serialized);
		}
	}
}
