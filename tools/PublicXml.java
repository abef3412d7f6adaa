/*
 * Reads the int fields of each nested class in the given R.java, collects the resource names found
 * by walking the res folder, and writes a public.xml that pins each collected name to the number
 * R.java gives it. Files outside values folders take their type from the folder name and their
 * name from the file name, values files give names from their tags, and @+id references in any XML
 * file add ids. Names with no matching R field are left out, and the TreeMaps and TreeSets keep
 * the output sorted by type and then by name.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes values/public.xml that gives every resource res/ holds the id the first
 * commit's R.java names for it, so the packed resources and the compiled R class agree.
 * Usage: java tools/PublicXml.java R.java resDir out/values/public.xml
 */
public class PublicXml {
	/**
	 * Captures each nested class body up to a newline followed by a brace indented four spaces.
	 */
	private static final Pattern CLASS = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
	/**
	 * Only decimal int fields match, so int[] fields give nothing.
	 */
	private static final Pattern FIELD = Pattern.compile("int (\\w+) = (\\d+);");
	private static final Pattern VALUE = Pattern.compile(
			"<(string-array|integer-array|string|color|dimen|style|array|item|bool|integer|plurals)\\b([^>]*?)\\bname=\"([^\"]+)\"");
	private static final Pattern ITEM_TYPE = Pattern.compile("\\btype=\"(\\w+)\"");
	private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

	public static void main(String[] args) throws IOException {
		// R class name, then field name, then its numeric value.
		Map<String, Map<String, Long>> ids = new TreeMap<>();
		Matcher c = CLASS.matcher(Files.readString(Paths.get(args[0])));
		while (c.find()) {
			Matcher f = FIELD.matcher(c.group(2));
			while (f.find()) {
				ids.computeIfAbsent(c.group(1), k -> new TreeMap<>()).put(f.group(1), Long.parseLong(f.group(2)));
			}
		}
		// type -> resource names as res/ writes them
		Map<String, Set<String>> held = new TreeMap<>();
		Set<String> valueIds = new TreeSet<>();
		Set<String> layoutIds = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get(args[1]))) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String dir = p.getParent().getFileName().toString();
				// The folder qualifier is cut off, so drawable-hdpi gives drawable and values-zh
				// gives values.
				String type = dir.split("-")[0];
				String file = p.getFileName().toString();
				boolean xml = file.endsWith(".xml");
				if (!type.equals("values")) {
					// Strips the extension and any nine-patch .9, so drawable-hdpi/btn.9.png gives
					// drawable btn.
					held.computeIfAbsent(type, k -> new TreeSet<>()).add(file.replaceAll("(\\.9)?\\.\\w+$", ""));
				}
				if (!xml) {
					continue;
				}
				String text = Files.readString(p, StandardCharsets.UTF_8);
				Matcher n = NEW_ID.matcher(text);
				while (n.find()) {
					layoutIds.add(n.group(1));
				}
				if (type.equals("values")) {
					Matcher v = VALUE.matcher(text);
					while (v.find()) {
						String t = v.group(1);
						// An item tag counts only when it has a type attribute, which leaves out
						// style items; string-array and integer-array both fold into array.
						if (t.equals("item")) {
							Matcher it = ITEM_TYPE.matcher(v.group(2));
							if (!it.find()) {
								continue;
							}
							t = it.group(1);
							if (t.equals("id")) {
								valueIds.add(v.group(3));
							}
						} else if (t.endsWith("array")) {
							t = "array";
						}
						held.computeIfAbsent(t, k -> new TreeSet<>()).add(v.group(3));
					}
				}
			}
		}
		held.computeIfAbsent("id", k -> new TreeSet<>()).addAll(layoutIds);

		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, Set<String>> e : held.entrySet()) {
			Map<String, Long> known = ids.get(e.getKey());
			// Types that R.java has no class for are skipped.
			if (known == null) {
				continue;
			}
			for (String name : e.getValue()) {
				// R field names use underscores where resource names have dots, so the style
				// Theme.App is looked up as the field Theme_App.
				Long id = known.get(name.replace('.', '_'));
				if (id == null) {
					continue;
				}
				// Ids known only from @+id get an item declaration before their public line; ids
				// already declared in values files are not declared again.
				if (e.getKey().equals("id") && !valueIds.contains(name)) {
					out.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
				}
				// For example, 2131034112 is written as 0x7f050000.
				out.append("  <public type=\"").append(e.getKey()).append("\" name=\"").append(name)
						.append("\" id=\"0x").append(Long.toHexString(id)).append("\"/>\n");
			}
		}
		out.append("</resources>\n");
		Path target = Paths.get(args[2]);
		Files.createDirectories(target.getParent());
		Files.writeString(target, out.toString());
	}
}
