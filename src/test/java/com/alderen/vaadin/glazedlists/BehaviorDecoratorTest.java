/*
 * Drives the factory's containers with the FILTERABLE and SORTABLE features over five people. Each
 * test compares the rows a container shows, in order, with the item set events it fires, or with
 * the caller's list after an edit or a removal. Each test builds its container with create, which
 * fills the shared list first. The names and events readers come from DirectUI, whose access runs
 * each task at once.
 */
package com.alderen.vaadin.glazedlists;

import static com.alderen.vaadin.glazedlists.DirectUI.events;
import static com.alderen.vaadin.glazedlists.DirectUI.id;
import static com.alderen.vaadin.glazedlists.DirectUI.names;
import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.FILTERABLE;
import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.SORTABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderen.vaadin.glazedlists.ExampleUI.Person;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.filter.Compare;
import com.vaadin.v7.data.util.filter.SimpleStringFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The FILTERABLE and SORTABLE features through the factory, alone and together.
 */
class BehaviorDecoratorTest {
    private final ExampleUI.PersonHandler handler = new ExampleUI.PersonHandler();
    private final Person ann = new Person("ann", 30);
    private final Person bob = new Person("bob", 25);
    private final Person al = new Person("al", 40);
    private final Person cy = new Person("cy", 25);
    private final Person abe = new Person("abe", 35);
    private final EventList<Person> list = new BasicEventList<>();
    /**
     * Ignores case and matches only at the start of the name, so of the five people it keeps ann,
     * al and abe.
     */
    private final Container.Filter starts_with_a = new SimpleStringFilter("name", "a", true, true);

    private EventListContainer<Person> create(EventListContainerFactory.Feature... features) {
        // Filled on each create, so every test starts from ann, bob, al, cy, abe in that order.
        list.addAll(Arrays.asList(ann, bob, al, cy, abe));
        return EventListContainerFactory.create(list, handler, new DirectUI(), features);
    }

    @Test
    void filtersRowsAndReportsThem() {
        Container.Filterable container = (Container.Filterable) create(FILTERABLE);
        List<String> events = events(container);
        container.addContainerFilter(starts_with_a);
        assertEquals("ann al abe", names(container));
        // bob leaves at index 1; cy was at 3 in the caller's list but has moved up to 2 by the
        // time it leaves, so each removal is its own block.
        assertEquals(Arrays.asList("X1-1", "X2-2"), events);
        // A filter that was never added changes nothing.
        container.removeContainerFilter(new SimpleStringFilter("name", "b", true, true));
        assertEquals(Collections.singletonList(starts_with_a), container.getContainerFilters());
        assertEquals(2, events.size());
        // Filters add up: age over 30 also drops ann, whose age is exactly 30.
        container.addContainerFilter(new Compare.Greater("age", 30));
        assertEquals("al abe", names(container));
        container.removeContainerFilter(starts_with_a);
        // Removing the name filter changes nothing here, since bob and cy are 25 and still fail
        // the age filter.
        assertEquals("al abe", names(container));
        container.removeAllContainerFilters();
        assertEquals("ann bob al cy abe", names(container));
        assertTrue(container.getContainerFilters().isEmpty());
    }

    @Test
    void sortsByPropertiesBothWays() {
        Container.Sortable container = (Container.Sortable) create(SORTABLE);
        List<String> events = events(container);
        assertEquals(handler.getPropertyIds(), container.getSortableContainerPropertyIds());
        // One property, descending; each sort builds its comparator from nothing, so no earlier
        // order carries over.
        container.sort(new Object[] {"name"}, new boolean[] {false});
        assertEquals("cy bob ann al abe", names(container));
        // A later property breaks ties; a missing flag is ascending.
        container.sort(new Object[] {"age", "name"}, new boolean[] {true});
        // Age ascending puts bob and cy, both 25, first; name ascending then puts bob before cy.
        assertEquals("bob cy ann abe al", names(container));
        container.sort(new Object[] {"age", "name"}, new boolean[] {false, false});
        // Both descending: al 40, abe 35, ann 30, and the tie at 25 now goes cy before bob.
        assertEquals("al abe ann cy bob", names(container));
        // No properties leave the comparator null, which brings back the list's own order.
        container.sort(new Object[0], new boolean[0]);
        assertEquals("ann bob al cy abe", names(container));
        // Each of the four sorts fires exactly one full change and no block events.
        assertEquals(Arrays.asList("full", "full", "full", "full"), events);
    }

    @Test
    void editsACellWhileFilteredAndSorted() {
        EventListContainer<Person> container = create(FILTERABLE, SORTABLE);
        ((Container.Filterable) container).addContainerFilter(starts_with_a);
        ((Container.Sortable) container).sort(new Object[] {"age"}, new boolean[] {true});
        List<String> events = events(container);
        // abe's age drops from 35 to 10, below ann's 30, yet no sort follows.
        container.getContainerProperty(id(abe), "age").setValue(10);
        assertEquals(10, abe.age);
        // The edited row keeps its place until the next sort.
        assertEquals("ann abe al", names(container));
        // The edit is announced as a removal and then an addition at abe's index 1.
        assertEquals(Arrays.asList("X1-1", "+1-1"), events);
        // A row that no longer passes the filter leaves.
        container.getContainerProperty(id(ann), "name").setValue("zed");
        assertEquals("abe al", names(container));
    }

    @Test
    void removesTheRightRowFromAFilteredSortedView() {
        EventListContainer<Person> container = create(FILTERABLE, SORTABLE);
        ((Container.Filterable) container).addContainerFilter(starts_with_a);
        ((Container.Sortable) container).sort(new Object[] {"age"}, new boolean[] {false});
        // With age descending the view is al, abe, ann, so index 1 is abe, while index 1 of the
        // caller's list is bob; the removal has to go by ID.
        assertTrue(container.removeItem(((Container.Indexed) container).getIdByIndex(1)));
        assertEquals(Arrays.asList(ann, bob, al, cy), list);
        // bob is still in the caller's list but is filtered out, so the container does not hold
        // his ID.
        assertFalse(container.removeItem(id(bob)));
    }

    @Test
    void keepsFiltersAndOrderAcrossSetSource() {
        // The features are given here in the opposite order from the tests above.
        EventListContainer<Person> container = create(SORTABLE, FILTERABLE);
        ((Container.Filterable) container).addContainerFilter(starts_with_a);
        ((Container.Sortable) container).sort(new Object[] {"name"}, new boolean[] {true});
        EventList<Person> other = new BasicEventList<>();
        other.addAll(Arrays.asList(new Person("amy", 1), new Person("dan", 2),
                new Person("ada", 3)));
        // Filter and sort carry over to the new list: dan fails the prefix, then ada sorts before
        // amy.
        container.setSource(other);
        assertEquals("ada amy", names(container));
    }
}
