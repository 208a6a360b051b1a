package com.alderen.vaadin.glazedlists;

import static com.alderen.vaadin.glazedlists.TestRow.events;
import static com.alderen.vaadin.glazedlists.TestRow.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TransactionList;

import com.vaadin.ui.UIDetachedException;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plain container's jobs through the factory, then the rules of its list listener.
 */
class EventListContainerTest {
    private final TestRow.Handler handler = new TestRow.Handler();
    private final TestRow a = new TestRow("a", 40);
    private final TestRow b = new TestRow("b", 30);
    private final TestRow c = new TestRow("c", 20);
    private final TestRow d = new TestRow("d", 10);
    private final EventList<TestRow> list = new BasicEventList<>();

    private EventListContainer<TestRow> create() {
        return create(list);
    }

    /** A container over the source, a list over the caller's four rows. */
    private EventListContainer<TestRow> create(EventList<TestRow> source) {
        list.addAll(Arrays.asList(a, b, c, d));
        return EventListContainerFactory.create(source, handler, new TestRow.DirectUI());
    }

    private Object id(TestRow row) {
        return System.identityHashCode(row);
    }

    @Test
    void readsRowsPropertiesAndPositions() {
        Container.Indexed container = (Container.Indexed) create();
        assertEquals(4, container.size());
        assertEquals("a b c d", names(container));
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
        assertEquals(Arrays.asList(id(c), id(d)), container.getItemIds(2, 5));
        // What the container does not hold.
        Object unknown = id(new TestRow("x", 0));
        assertNull(container.getItem(unknown));
        assertNull(container.nextItemId(id(d)));
        assertNull(container.prevItemId(unknown));
        assertEquals(-1, container.indexOfId(unknown));
        assertFalse(container.containsId(unknown) || container.isFirstId(unknown));
        assertNull(container.getItem(id(a)).getItemProperty("height"));
    }

    @Test
    void followsTheList() {
        EventListContainer<TestRow> container = create();
        List<String> events = events(container);
        list.add(1, new TestRow("e", 5));
        list.remove(a);
        list.set(3, new TestRow("f", 6));
        assertEquals(Arrays.asList("+1-1", "X0-0", "X3-3", "+3-3"), events);
        assertEquals("e b c f", names(container));
    }

    @Test
    void editsACellAndAnnouncesTheRow() {
        EventListContainer<TestRow> container = create();
        List<String> events = events(container);
        container.getContainerProperty(id(c), "name").setValue("z");
        assertEquals("z", c.name);
        assertEquals(Arrays.asList("X2-2", "+2-2"), events);
        handler.read_only = true;
        Property property = container.getContainerProperty(id(c), "name");
        assertThrows(Property.ReadOnlyException.class, () -> property.setValue("y"));
        assertEquals("z", c.name);
    }

    @Test
    void removesRowsFromTheCallersList() {
        EventListContainer<TestRow> container = create();
        assertTrue(container.removeItem(id(b)));
        assertFalse(container.removeItem(id(b)));
        assertEquals(Arrays.asList(a, c, d), list);
        assertTrue(container.removeAllItems());
        assertTrue(list.isEmpty() && container.getItemIds().isEmpty());
    }

    @Test
    void switchesListsAndMapsBackToObjects() {
        EventListContainer<TestRow> container = create();
        List<String> events = events(container);
        EventList<TestRow> other = new BasicEventList<>();
        other.add(c);
        container.setSource(other);
        assertEquals(Collections.singletonList("full"), events);
        assertSame(other, container.getSource());
        assertSame(other, container.getTransformedSource());
        assertEquals("c", names(container));
        assertSame(c, container.getSourceObject(id(c)));
        assertSame(c, container.getSourceObject(container.getItem(id(c))));
        assertNull(container.getSourceObject(id(a)));
        // The old list is no longer followed.
        list.clear();
        assertEquals(1, events.size());
    }

    @Test
    void disposeLetsGoAndRefusesLaterCalls() {
        EventListContainer<TestRow> container = create();
        List<String> events = events(container);
        container.dispose();
        list.clear();
        assertTrue(events.isEmpty());
        assertThrows(IllegalStateException.class, container::size);
        container.dispose();
    }

    @Test
    void mergesAdjacentChangesIntoBlocks() {
        TransactionList<TestRow> transaction = new TransactionList<>(list);
        EventListContainer<TestRow> container = create(transaction);
        List<String> events = events(container);
        // Sets at 1 and 2 in one event: one removal and one addition of both rows.
        transaction.beginEvent();
        transaction.set(1, b);
        transaction.set(2, c);
        transaction.commitEvent();
        // Deletes with a gap, inserts, then adjacent deletes.
        list.removeAll(Arrays.asList(a, c));
        TestRow e = new TestRow("e", 1);
        TestRow f = new TestRow("f", 2);
        list.addAll(1, Arrays.asList(e, f));
        list.removeAll(Arrays.asList(e, f, d));
        assertEquals(Arrays.asList("X1-2", "+1-2", "X0-0", "X1-1", "+1-2", "X1-3"), events);
        assertEquals("b", names(container));
    }

    @Test
    void firesOneFullChangeForAReorder() {
        SortedList<TestRow> sorted = new SortedList<>(list, null);
        EventListContainer<TestRow> container = create(sorted);
        List<String> events = events(container);
        sorted.setComparator(Comparator.comparing(row -> row.age));
        assertEquals(Collections.singletonList("full"), events);
        assertEquals("d c b a", names(container));
    }

    @Test
    void firesOneFullChangeWhenTheBlockLimitOverflows() {
        list.addAll(Arrays.asList(a, b, c, d));
        EventListContainerInvocationHandler<TestRow> container =
                new EventListContainerInvocationHandler<>(list, handler,
                        new IDManager<>(IDGenerator.identity()), new TestRow.DirectUI(), null, 1);
        List<String> events = events(container);
        list.remove(d);
        assertEquals(Collections.singletonList("X3-3"), events);
        // An update takes two events, one more than the limit.
        list.set(0, a);
        assertEquals(Arrays.asList("X3-3", "full"), events);
    }

    @Test
    void disposesWhenTheUiIsDetachedDuringSetSource() {
        EventListContainer<TestRow> container = create();
        ((Container.ItemSetChangeNotifier) container).addItemSetChangeListener(event -> {
            throw new UIDetachedException();
        });
        container.setSource(new BasicEventList<>());
        assertThrows(IllegalStateException.class, container::getSource);
    }
}
