/*
 * A list of templates; findById returns the first template whose id equals the given one, else
 * empty.
 */
package msh.app.lib.templates;

import java.util.ArrayList;
import java.util.Optional;

public class TemplateCollection extends ArrayList<Template> {
	private static final long serialVersionUID = 1L;

	public Optional<Template> findById(String id) {
		return stream().filter(t -> t.id().equals(id)).findFirst();
	}
}
