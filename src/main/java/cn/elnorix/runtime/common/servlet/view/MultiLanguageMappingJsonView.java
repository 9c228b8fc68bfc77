/*
 * Writes a model object as JSON through a Jackson generator on the given stream, between the
 * view's prefix and suffix. A MappingJacksonValue is unwrapped first, and its serialization view
 * or filters decide which ObjectMapper writer is used.
 */
package cn.elnorix.runtime.common.servlet.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ser.FilterProvider;

import java.io.IOException;
import java.io.OutputStream;

import org.springframework.http.converter.json.MappingJacksonValue;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * 多语言MappingJsonView类
 */
public class MultiLanguageMappingJsonView extends MappingJackson2JsonView {

	@Override
	protected void writeContent(OutputStream stream, Object object) throws IOException {
		
		JsonGenerator generator = this.getObjectMapper().getFactory().createGenerator(stream, this.getEncoding());
		this.writePrefix(generator, object);
		Class<?> serializationView = null;
		FilterProvider filters = null;
		Object value = object;
		if (object instanceof MappingJacksonValue) {
			MappingJacksonValue container = (MappingJacksonValue)object;
			value = container.getValue();
			serializationView = container.getSerializationView();
			filters = container.getFilters();
		}

		// The serialization view takes precedence, so when both a view and filters are set, the
		// filters are not applied.
		if (serializationView != null) {
			this.getObjectMapper().writerWithView(serializationView).writeValue(generator, value);
		} else if (filters != null) {
			this.getObjectMapper().writer(filters).writeValue(generator, value);
		} else {
			this.getObjectMapper().writeValue(generator, value);
		}

		this.writeSuffix(generator, object);
		// The generator is only flushed, not closed, so the caller's stream stays open.
		generator.flush();
	}

}
