/*
 * Orders locale strings such as en_US by their display names in the default locale. Each string is
 * split at its first underscore into language and country, unless the underscore ends it.
 */
package eu.chainfire.supersu;

import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings({"rawtypes", "unchecked"})
class LocaleNameComparator implements Comparator
{
	final SettingsFragment fragment;
	
	LocaleNameComparator(SettingsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareLocales((String)lhs, (String)rhs);
	}

	public int compareLocales(String locale1, String locale2) {
		// A null on either side compares as equal to anything.
		if ((locale1 == null) || (locale2 == null)) return 0;
		String s1Country = null;
		String s2Country = null;
		
		// For pt_BR the country is BR and the language pt, while en_ with a trailing underscore
		// stays whole as the language.
		if ((locale1.contains("_")) && (!locale1.endsWith("_"))) {
			s1Country = locale1.substring(locale1.indexOf("_") + 1);
			locale1 = locale1.substring(0, locale1.indexOf("_"));
		}
		if ((locale2.contains("_")) && (!locale2.endsWith("_"))) {
			s2Country = locale2.substring(locale2.indexOf("_") + 1);
			locale2 = locale2.substring(0, locale2.indexOf("_"));
		}
		
		Locale l1 = (s1Country != null) ? new Locale(locale1, s1Country) : new Locale(locale1);
		Locale l2 = (s2Country != null) ? new Locale(locale2, s2Country) : new Locale(locale2);
		
		if ((l1 != null) && (l2 != null)) {
			return l1.getDisplayName().compareTo(l2.getDisplayName());
		} else {
			return 0;
		}
	}
}
