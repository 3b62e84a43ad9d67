// Stands in for the host's IThemeHelper.
package snownee.jade.api.theme;

public class IThemeHelper {
}
