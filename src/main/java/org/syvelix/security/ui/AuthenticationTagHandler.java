/*
 * Exposes the current Spring Security Authentication to the page. When the tag is applied, it
 * reads the authentication from the thread's SecurityContextHolder and stores it in the Facelet
 * context under the name given by the var attribute, then applies the nested handlers.
 */
package org.syvelix.security.ui;

import com.sun.facelets.FaceletContext;
import com.sun.facelets.tag.TagAttribute;
import com.sun.facelets.tag.TagConfig;
import com.sun.facelets.tag.TagHandler;

import java.io.IOException;

import javax.faces.component.UIComponent;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthenticationTagHandler extends TagHandler {
		
	private final TagAttribute var;

	/**
	 * Constructor.
	 * 
	 * @param config configuration of the tag
	 */
	public AuthenticationTagHandler(final TagConfig config) {
		super(config);
		// Required, so building the tag fails when var is missing.
		this.var = getRequiredAttribute("var");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void apply(final FaceletContext ctx, final UIComponent parent) throws IOException {
		
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		final String varText = this.var.getValue(ctx);
				
		if (this.var != null) {
			ctx.setAttribute(varText, auth);
		}
		
		nextHandler.apply(ctx, parent);
	}
	
}
