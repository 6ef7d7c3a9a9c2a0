/*
 * Shows nested page content only when the current user's granted authorities meet the tag's
 * conditions. apply turns each of the three comma-separated attributes into a collection with
 * toCollection, and authorize compares them with the role names that extractRoles takes from the
 * SecurityContextHolder authentication. Nested handlers run only when every given condition holds.
 * An attribute left out sets no condition, but leaving out all three hides the content.
 */
package org.syvelix.security.ui;

import com.sun.facelets.FaceletContext;
import com.sun.facelets.tag.TagAttribute;
import com.sun.facelets.tag.TagConfig;
import com.sun.facelets.tag.TagHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.faces.component.UIComponent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuthorizeTagHandler extends TagHandler {

	/**
	 * Shared unmodifiable result for absent, blank or comma-only input, so callers must not add to
	 * the collections returned.
	 */
	private static final Collection<String> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<String>(0));
	
	private final TagAttribute ifAllGrantedExpression;
	private final TagAttribute ifAnyGrantedExpression;
	private final TagAttribute ifNotGrantedExpression;

	/**
	 * Constructor.
	 * 
	 * @param config configuration of the tag
	 */
	public AuthorizeTagHandler(final TagConfig config) {
		super(config);
		this.ifAllGrantedExpression = getAttribute("ifAllGranted");
		this.ifAnyGrantedExpression = getAttribute("ifAnyGranted");
		this.ifNotGrantedExpression = getAttribute("ifNotGranted");
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void apply(final FaceletContext ctx, final UIComponent parent) throws IOException {
		
		final Collection<String> ifAllGranted = toCollection(this.ifAllGrantedExpression, ctx);
		final Collection<String> ifAnyGranted = toCollection(this.ifAnyGrantedExpression, ctx);
		final Collection<String> ifNotGranted = toCollection(this.ifNotGrantedExpression, ctx);
		
		final boolean granted = authorize(ifAllGranted, ifAnyGranted, ifNotGranted);
		
		if (granted) {
			// Skipping nextHandler is what hides the body; nothing is rendered in its place.
			nextHandler.apply(ctx, parent);
		}
	}
	
	/**
	 * Check current user authorizations.
	 * 
	 * @param ifAllGranted all needed roles
	 * @param ifAnyGranted any role needed
	 * @param ifNotGranted roles that must not be granted
	 * @return <code>true</code> if user authorized
	 */
	protected static boolean authorize(Collection<String> ifAllGranted, Collection<String> ifAnyGranted, Collection<String> ifNotGranted) {
		
		// no condition set
		if ((ifAllGranted.size() == 0)
				&& (ifAnyGranted.size() == 0)
				&& (ifNotGranted.size() == 0)) {
			return false;
		}
		
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// A missing authentication yields no roles, so ifAnyGranted and ifAllGranted then fail
		// while ifNotGranted passes.
		final Collection<String> roles = extractRoles(auth);

		final Collection anyGranted = CollectionUtils.intersection(ifAnyGranted, roles);
		final Collection notGranted = CollectionUtils.intersection(ifNotGranted, roles);
		
		// Conditions combine as AND: each non-empty list can only clear this flag. Example: with
		// roles {ROLE_USER}, ifAnyGranted "ROLE_ADMIN,ROLE_USER" gives the non-empty match
		// {ROLE_USER} and ifNotGranted "ROLE_GUEST" gives an empty match, so the result stays
		// true.
		boolean granted = true;
		
		if (ifNotGranted.size() != 0) {
			if (notGranted.size() != 0) {
				granted = false;
			}
		}

		if (ifAnyGranted.size() != 0) {
			if (anyGranted.size() == 0) {
				granted = false;
			}
		}
		
		if (ifAllGranted.size() != 0) {
			// Every listed name must be held; one missing role denies access.
			if (!roles.containsAll(ifAllGranted)) {
				granted = false;
			}
		}

		return granted;
	}
	
	/**
	 * Convert comma separated attribute to collection.
	 * 
	 * @param attribute attribute to convert
	 * @param ctx current context
	 * @return the collection
	 */
	protected static Collection<String> toCollection(final TagAttribute attribute, final FaceletContext ctx) {
		if (attribute == null) {
			return EMPTY_LIST;
		}
		
		final String text = attribute.getValue(ctx);

		if (StringUtils.isBlank(text)) {
			return EMPTY_LIST;
		}
		
		// Names are split on commas without trimming, so "ROLE_A, ROLE_B" yields " ROLE_B", which
		// matches no role. Adjacent commas collapse, so text made only of commas gives no items.
		final String[] items = StringUtils.split(text, ",");
		if (items.length == 0) {
			return EMPTY_LIST;
		}
		
		return Arrays.asList(items);
	}
	
	/**
	 * Extract the roles (authorities) from authentication.
	 * 
	 * @param auth current user's authentication
	 * @return role names
	 */
	protected static Collection<String> extractRoles(Authentication auth) {
		if (auth == null || auth.getAuthorities() == null || auth.getAuthorities().size() < 1) {
			return EMPTY_LIST;
		}

		// The set drops duplicate authority names, and authorities whose name is null are skipped.
		final Set<String> roles = new HashSet<String>(3);
		final Collection<? extends GrantedAuthority> authorities = auth.getAuthorities();

		for (GrantedAuthority grantedAuthority : authorities) {
			if (grantedAuthority.getAuthority() != null) {
				roles.add(grantedAuthority.getAuthority());
			}
		}
		
		return roles;
	}
	
}
