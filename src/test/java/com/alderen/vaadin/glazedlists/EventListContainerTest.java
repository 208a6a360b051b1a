/*
 * Checks the container that the factory builds with no features: reading rows, properties and
 * neighbours, editing a cell, removing rows, switching lists and disposing. The later tests give
 * it Glazed Lists views (a TransactionList, a TreeList and a SortedList) to pin down how list
 * events become item set events. They cover merged removal and addition blocks, one full change
 * for a reorder or when the block limit overflows, and disposal once the UI is detached. The
 * handler's read-only flag follows the read_only field, so a test can flip it partway through.
 */
package com.alderen.vaadin.glazedlists;

import static com.alderen.vaadin.glazedlists.DirectUI.events;
import static com.alderen.vaadin.glazedlists.DirectUI.id;
import static com.alderen.vaadin.glazedlists.DirectUI.names;
import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.FILTERABLE;
import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.SORTABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderen.vaadin.glazedlists.ExampleUI.Person;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransactionList;
import ca.odell.glazedlists.TreeList;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plain container's jobs through the factory, then the rules of its list listener.
 */
class EventListContainerTest {
    /**
     * The handler below reads this on every call, so a test can make properties read-only after
     * the container exists.
     */
    private boolean read_only;
    private final ExampleUI.PersonHandler handler = new ExampleUI.PersonHandler() {
        @Override
        public boolean isReadOnly() {
            return read_only;
        }
    };
    /**
     * Ages fall as the names rise, so sorting by age reverses the list's order.
     */
    private final Person a = new Person("a", 40);
    private final Person b = new Person("b", 30);
    private final Person c = new Person("c", 20);
    private final Person d = new Person("d", 10);
    private final EventList<Person> list = new BasicEventList<>();

    private EventListContainer<Person> create() {
        return create(list);
    }

    /** A container over the source, a list over the caller's four rows. */
    private EventListContainer<Person> create(EventList<Person> source) {
        // Always fills list, not source; a source built over list sees these rows through list's
        // events.
        list.addAll(Arrays.asList(a, b, c, d));
        return EventListContainerFactory.create(source, handler, new DirectUI());
    }

    @Test
    void readsRowsPropertiesAndPositions() {
        Container.Indexed container = (Container.Indexed) create();
        assertEquals(4, container.size());
        assertEquals("a b c d", names(container));
        // The order comes from the handler's getPropertyIds.
        assertEquals(Arrays.asList("name", "age"), container.getContainerPropertyIds());
        assertEquals(Integer.class, container.getType("age"));
        assertEquals(30, container.getItem(id(b)).getItemProperty("age").getValue());
        assertEquals(id(a), container.firstItemId());
        assertEquals(id(d), container.lastItemId());
        assertEquals(id(c), container.nextItemId(id(b)));
        assertEquals(id(a), container.prevItemId(id(b)));
        assertTrue(container.isFirstId(id(a)) && container.isLastId(id(d)));
        assertEquals(id(c), container.getIdByIndex(2));
        assertEquals(3, container.indexOfId(id(d)));
        // Asks for five IDs from index 2; only c and d are there, so two come back and nothing
        // throws.
        assertEquals(Arrays.asList(id(c), id(d)), container.getItemIds(2, 5));
        // What the container does not hold.
        Object unknown = id(new Person("x", 0));
        assertNull(container.getItem(unknown));
        // d is the last row, so it has no next ID.
        assertNull(container.nextItemId(id(d)));
        assertNull(container.prevItemId(unknown));
        assertEquals(-1, container.indexOfId(unknown));
        assertFalse(container.containsId(unknown) || container.isFirstId(unknown));
        // height is not among the handler's property IDs, so the item gives null rather than a
        // property.
        assertNull(container.getItem(id(a)).getItemProperty("height"));
    }

    @Test
    void editsACellAndAnnouncesTheRow() {
        EventListContainer<Person> container = create();
        List<String> events = events(container);
        // c sits at index 2; the edit is announced as that row's removal and then its addition at
        // the same index.
        container.getContainerProperty(id(c), "name").setValue("z");
        assertEquals("z", c.name);
        assertEquals(Arrays.asList("X2-2", "+2-2"), events);
        read_only = true;
        // The property is fetched after the flag is set; setValue asks the handler each time and
        // throws before writing, so c keeps the name z.
        Property property = container.getContainerProperty(id(c), "name");
        assertThrows(Property.ReadOnlyException.class, () -> property.setValue("y"));
        assertEquals("z", c.name);
    }

    @Test
    void removesRowsFromTheCallersList() {
        EventListContainer<Person> container = create();
        assertTrue(container.removeItem(id(b)));
        // b is gone, so the second removal finds no row and returns false.
        assertFalse(container.removeItem(id(b)));
        assertEquals(Arrays.asList(a, c, d), list);
        // Empties the caller's list itself, not only the view.
        assertTrue(container.removeAllItems());
        assertTrue(list.isEmpty() && container.getItemIds().isEmpty());
    }

    @Test
    void switchesListsAndMapsBackToObjects() {
        EventListContainer<Person> container = create();
        List<String> events = events(container);
        EventList<Person> other = new BasicEventList<>();
        other.add(c);
        container.setSource(other);
        // The switch fires one full change and no block events.
        assertEquals(Collections.singletonList("full"), events);
        assertSame(other, container.getSource());
        // With no features nothing wraps the list, so both getters return the list just handed in.
        assertSame(other, container.getTransformedSource());
        assertEquals("c", names(container));
        assertSame(c, container.getSourceObject(id(c)));
        assertSame(c, container.getSourceObject(container.getItem(id(c))));
        // a is not in the new list, so its ID maps to no object.
        assertNull(container.getSourceObject(id(a)));
        // The old list is no longer followed.
        list.clear();
        assertEquals(1, events.size());
    }

    @Test
    void disposeLetsGoAndRefusesLaterCalls() {
        EventListContainer<Person> container = create();
        List<String> events = events(container);
        // After dispose, clearing the old list reaches no listener of the container.
        container.dispose();
        list.clear();
        assertTrue(events.isEmpty());
        assertThrows(IllegalStateException.class, container::size);
        // A second dispose is allowed and does not throw.
        container.dispose();
    }

    @Test
    void followsTheListInMergedBlocks() {
        TransactionList<Person> transaction = new TransactionList<>(list);
        // create adds a to d to list, and the transaction list passes them on.
        EventListContainer<Person> container = create(transaction);
        List<String> events = events(container);
        // Sets at 1 and 2 in one event: one removal and one addition of both rows.
        transaction.beginEvent();
        transaction.set(1, b);
        transaction.set(2, c);
        // Both sets reach the container as one event, hence the single X1-2 and +1-2.
        transaction.commitEvent();
        // Deletes with a gap, inserts, then adjacent deletes.
        list.removeAll(Arrays.asList(a, c));
        Person e = new Person("e", 1);
        Person f = new Person("f", 2);
        list.addAll(1, Arrays.asList(e, f));
        list.removeAll(Arrays.asList(e, f, d));
        // Removing a at 0 moves c from 2 to 1, giving X0-0 then X1-1. e and f go in at 1 and 2.
        // Then e, f and d, at 1 to 3 of b e f d, leave as one block.
        assertEquals(Arrays.asList("X1-2", "+1-2", "X0-0", "X1-1", "+1-2", "X1-3"), events);
        assertEquals("b", names(container));
    }

    @Test
    void namesNoFirstRowForARemovalWhoseOldValueIsUnknown() {
        // Rows younger than 25 sit under a, which the list does not hold.
        TreeList<Person> tree = new TreeList<>(list, new TreeList.Format<Person>() {
            @Override
            public void getPath(List<Person> path, Person row) {
                // So once the rows below are added, the tree holds b, a node for a, and c beneath
                // that node.
                if (row.age < 25) {
                    path.add(a);
                }
                path.add(row);
            }

            @Override
            public boolean allowsChildren(Person row) {
                return true;
            }

            @Override
            public Comparator<? super Person> getComparator(int depth) {
                return null;
            }
        }, TreeList.nodesStartExpanded());
        list.addAll(Arrays.asList(b, c));
        // Built straight over the tree, because create would add all four rows to list.
        EventListContainer<Person> container =
                EventListContainerFactory.create(tree, handler, new DirectUI());
        List<Object> removed_ids = new ArrayList<>();
        ((Container.ItemSetChangeNotifier) container).addItemSetChangeListener(event -> {
            if (event instanceof Container.Indexed.ItemRemoveEvent) {
                removed_ids.add(((Container.Indexed.ItemRemoveEvent) event).getFirstItemId());
            }
        });
        // b leaves, then the node of a is updated with no old value given.
        list.set(0, d);
        assertEquals(Arrays.asList(id(b), null, null), removed_ids);
    }

    @Test
    void firesOneFullChangeForAReorder() {
        SortedList<Person> sorted = new SortedList<>(list, null);
        EventListContainer<Person> container = create(sorted);
        List<String> events = events(container);
        // The reorder reaches the container as a single event, and ages 10 to 40 put d first.
        sorted.setComparator(Comparator.comparing(row -> row.age));
        assertEquals(Collections.singletonList("full"), events);
        assertEquals("d c b a", names(container));
    }

    @Test
    void firesOneFullChangeWhenTheBlockLimitOverflows() {
        list.addAll(Arrays.asList(a, b, c, d));
        EventListContainerInvocationHandler<Person> container =
                new EventListContainerInvocationHandler<>(list, handler,
                        new IDManager<>(IDGenerator.identity()), new DirectUI(), null, 1);
        List<String> events = events(container);
        list.remove(d);
        // A single removal block fits within the limit.
        assertEquals(Collections.singletonList("X3-3"), events);
        // An update takes two events, one more than the limit.
        list.set(0, a);
        assertEquals(Arrays.asList("X3-3", "full"), events);
    }

    @Test
    void disposesWhenTheUiIsDetachedDuringSetSource() {
        EventListContainer<Person> container = create();
        ((Container.ItemSetChangeNotifier) container).addItemSetChangeListener(event -> {
            // Every item set change throws, as if the UI were gone.
            throw new UIDetachedException();
        });
        // The full change from setSource throws in the listener, yet setSource returns normally
        // and the container disposes itself, so getSource then throws.
        container.setSource(new BasicEventList<>());
        assertThrows(IllegalStateException.class, container::getSource);
    }

    @Test
    void letsGoOfTheListOnceTheUiIsDetached() {
        // A UI with no session, as once its page is closed.
        UI detached = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        list.addAll(Arrays.asList(a, b, c, d));
        EventListContainer<Person> container =
                EventListContainerFactory.create(list, handler, detached, FILTERABLE, SORTABLE);
        // Two blocks; the change is made and not thrown back at whoever made it.
        list.removeAll(Arrays.asList(a, c));
        // The list keeps working after the container has given up on it.
        list.add(a);
        assertEquals(Arrays.asList(b, d, a), list);
        assertThrows(IllegalStateException.class, container::size);
    }
}
