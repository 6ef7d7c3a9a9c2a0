/*
 * Tests the security tag library: authorize and authentication handlers are built through the
 * Facelets taglib config with a mocked body handler, and Mockito checks whether that body runs.
 * The authorize rules and attribute splitting are also tested through AuthorizeTagHandler's static
 * methods. Tests install an authentication in Spring Security's context through login, and clear
 * removes it after each test.
 */
package org.syvelix.security.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.sun.facelets.FaceletContext;
import com.sun.facelets.FaceletHandler;
import com.sun.facelets.compiler.TagLibraryConfig;
import com.sun.facelets.tag.Location;
import com.sun.facelets.tag.Tag;
import com.sun.facelets.tag.TagAttribute;
import com.sun.facelets.tag.TagAttributes;
import com.sun.facelets.tag.TagConfig;
import com.sun.facelets.tag.TagHandler;

import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Tests of both tags as Facelets creates them from the taglib, and of the authorize rules.
 */
public class SecurityTagsTest {

	/**
	 * The same namespace is used to build the Tag and to look up the handler, so the taglib must
	 * declare it.
	 */
	private static final String NS = "http://syvelix.org/security/ui";
	private static final Location AT = new Location("index.xhtml", 1, 1);
	private static final Collection<String> NONE = Collections.emptyList();

	private final FaceletContext ctx = mock(FaceletContext.class);
	/**
	 * Stands for the tag's body; verifying its apply calls shows whether the body was rendered.
	 */
	private final FaceletHandler next = mock(FaceletHandler.class);

	@After
	public void clear() {
		// Without this, a login from one test would stay in the context and break the
		// unauthenticated cases.
		SecurityContextHolder.clearContext();
	}

	/**
	 * The roles become the token's authorities, and the token is returned so a test can check that
	 * exact object was stored.
	 */
	private static TestingAuthenticationToken login(String... roles) {
		final TestingAuthenticationToken token = new TestingAuthenticationToken("bob", "pw", roles);
		SecurityContextHolder.getContext().setAuthentication(token);
		return token;
	}

	private static TagAttribute attribute(String name, String value) {
		return new TagAttribute(AT, "", name, name, value);
	}

	/**
	 * Loads the taglib from the classpath and creates the handler by namespace and tag name, as
	 * Facelets does, with the mock body as next handler.
	 */
	private TagHandler handler(String name, TagAttribute attribute) throws Exception {
		final Tag tag = new Tag(AT, NS, name, "sec:" + name, new TagAttributes(new TagAttribute[] {attribute}));
		return TagLibraryConfig.create(getClass().getResource("/META-INF/security.taglib.xml"))
				.createTagHandler(NS, name, new TagConfig() {
					public Tag getTag() { return tag; }
					public FaceletHandler getNextHandler() { return next; }
					public String getTagId() { return "t"; }
				});
	}

	@Test
	public void authorizeAppliesBodyOnlyForGrantedUser() throws Exception {
		final TagHandler tag = handler("authorize", attribute("ifAnyGranted", "ROLE_ADMIN"));
		// The handler is created before login, so it must read the context when apply runs.
		login("ROLE_USER");
		tag.apply(ctx, null);
		verify(next, never()).apply(ctx, null);
		login("ROLE_ADMIN");
		tag.apply(ctx, null);
		// The default single-call check also confirms the earlier ROLE_USER apply never reached
		// the body.
		verify(next).apply(ctx, null);
	}

	@Test
	public void authenticationStoresVarAndAppliesBody() throws Exception {
		final TestingAuthenticationToken token = login("ROLE_USER");
		handler("authentication", attribute("var", "auth")).apply(ctx, null);
		verify(ctx).setAttribute("auth", token);
		verify(next).apply(ctx, null);
	}

	@Test
	public void conditionsCombineWithAnd() {
		login("A", "B");
		assertTrue(AuthorizeTagHandler.authorize(asList("A", "B"), NONE, NONE));
		assertTrue(AuthorizeTagHandler.authorize(asList("A", "A"), NONE, NONE));
		assertFalse(AuthorizeTagHandler.authorize(asList("A", "C"), NONE, NONE));
		assertTrue(AuthorizeTagHandler.authorize(NONE, asList("C", "B"), NONE));
		assertFalse(AuthorizeTagHandler.authorize(NONE, asList("C"), NONE));
		assertTrue(AuthorizeTagHandler.authorize(NONE, NONE, asList("C")));
		assertFalse(AuthorizeTagHandler.authorize(NONE, NONE, asList("C", "A")));
		assertTrue(AuthorizeTagHandler.authorize(asList("A"), asList("B"), asList("C")));
		// B is held but also listed in the third list, which fails the whole check.
		assertFalse(AuthorizeTagHandler.authorize(asList("A"), asList("B"), asList("B")));
		// With no roles listed at all, access is refused.
		assertFalse(AuthorizeTagHandler.authorize(NONE, NONE, NONE));
	}

	@Test
	public void withoutAuthenticationOnlyIfNotGrantedPasses() {
		assertFalse(AuthorizeTagHandler.authorize(asList("A"), NONE, NONE));
		assertFalse(AuthorizeTagHandler.authorize(NONE, asList("A"), NONE));
		assertTrue(AuthorizeTagHandler.authorize(NONE, NONE, asList("A")));
	}

	@Test
	public void attributesSplitOnCommasUntrimmed() {
		assertEquals(NONE, AuthorizeTagHandler.toCollection(null, ctx));
		assertEquals(NONE, AuthorizeTagHandler.toCollection(attribute("ifAllGranted", " "), ctx));
		assertEquals(NONE, AuthorizeTagHandler.toCollection(attribute("ifAllGranted", ",,,"), ctx));
		// Empty pieces are dropped, but the space in " B" is kept.
		assertEquals(asList("A", " B"), AuthorizeTagHandler.toCollection(attribute("ifAllGranted", "A,, B"), ctx));
	}

}
