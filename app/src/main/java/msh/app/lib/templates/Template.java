/*
 * Immutable, serializable template record holding an id, a name, a type, an HTML body, a text body
 * and an image-embedding mode. The compact constructor rejects an empty id and fills defaults for
 * a missing type or embedding mode, so every builder call passes through those rules. Two
 * factories build new instances with fresh random ids for the template and for each body. One
 * copies another template's content under a new name; the other makes an imported template whose
 * bodies have no content.
 */
package msh.app.lib.templates;

import java.io.Serializable;
import java.util.Objects;

import lombok.Builder;

import msh.lib.base.helpers.GuidHelper;

import org.apache.commons.lang3.StringUtils;

@Builder
public record Template(String id, String name, TemplateType type, TemplateBody html, TemplateBody text,
		TemplateEmbedImagesType embedImagesType)
		implements Serializable {

	/**
	 * Runs for builder and canonical-constructor calls alike; reassigning the parameters sets the
	 * final fields, so a null type becomes DESIGNER and a null embedding mode becomes
	 * ATTACH_IMAGES.
	 */
	public Template {
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("id is empty");
		}
		if (Objects.isNull(type)) {
			type = TemplateType.DESIGNER;
		}
		if (Objects.isNull(embedImagesType)) {
			embedImagesType = TemplateEmbedImagesType.ATTACH_IMAGES;
		}
	}

	private static final long serialVersionUID = 1L;

	public enum TemplateType {
		IMPORTED,
		DESIGNER;
	}

	public enum TemplateEmbedImagesType {
		ATTACH_IMAGES,
		EMBED_IMAGES,
		DONT_EMBED
	}

	/**
	 * Reads the html and text content of the source, so both of its bodies must be non-null; the
	 * copy keeps the source's type and embedding mode but gets new ids for itself and for both
	 * bodies.
	 */
	public static Template cloneWithNewIdAndName(Template template, String name) {

		return Template.builder()
				.id(GuidHelper.random12())
				.name(name)
				.type(template.type())
				.html(TemplateBody.builder().id(GuidHelper.random12()).content(template.html.content).build())
				.text(TemplateBody.builder().id(GuidHelper.random12()).content(template.text.content).build())
				.embedImagesType(template.embedImagesType)
				.build();
	}

	/**
	 * Name stays null and both bodies hold null content; only the ids are filled, because both
	 * constructors reject an empty id.
	 */
	public static Template createEmpty() {
		return Template.builder()
				.id(GuidHelper.random12())
				.type(TemplateType.IMPORTED)
				.html(TemplateBody.builder().id(GuidHelper.random12()).build())
				.text(TemplateBody.builder().id(GuidHelper.random12()).build())
				.embedImagesType(TemplateEmbedImagesType.ATTACH_IMAGES)
				.build();
	}

	@Builder
	public static record TemplateBody(String id, String content) implements Serializable {

		public TemplateBody {
			if (StringUtils.isEmpty(id)) {
				throw new IllegalArgumentException("id is empty");
			}
		}

		private static final long serialVersionUID = 1L;
	}
}
