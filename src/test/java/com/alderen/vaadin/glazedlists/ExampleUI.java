/*
 * Serves a runnable demo page: Jetty hands every path to a VaadinServlet, whose UI builds an
 * editable, selectable Table over a filterable, sortable container of four people. Typing in the
 * text field replaces the container's filters, Add appends to the people list directly, and Remove
 * deletes the selected row through the container. PersonHandler reads, writes and compares each
 * Person's name and age for the container and for the tests.
 */
package com.alderen.vaadin.glazedlists;

import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.FILTERABLE;
import static com.alderen.vaadin.glazedlists.EventListContainerFactory.Feature.SORTABLE;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.filter.SimpleStringFilter;
import com.vaadin.v7.ui.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The example page, not a test: a Table over a filterable, sortable container of a few people,
 * served by Jetty on http://localhost:8080/. The tests use its Person rows too.
 */
@Theme("valo")
@Widgetset("com.vaadin.v7.Vaadin7WidgetSet")
public class ExampleUI extends UI {
    /** One row of the example. */
    static class Person {
        String name;
        /**
         * An Integer, so an age can be null; the handler's comparator puts nulls first.
         */
        Integer age;

        Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    /** Reads and writes a person's name and age, and sorts by either. */
    static class PersonHandler implements SortablePropertyHandler<Person> {
        @Override
        public Collection<?> getPropertyIds() {
            return Arrays.asList("name", "age");
        }

        @Override
        public Class<?> getType(Object property_id) {
            // Any ID other than name counts as age, here and in getValue and setValue.
            return "name".equals(property_id) ? String.class : Integer.class;
        }

        @Override
        public Object getValue(Person person, Object property_id) {
            return "name".equals(property_id) ? person.name : person.age;
        }

        @Override
        public void setValue(Person person, Object property_id, Object value) {
            if ("name".equals(property_id)) {
                person.name = (String) value;
            } else {
                // A value that is not an Integer fails this cast with a ClassCastException.
                person.age = (Integer) value;
            }
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public Collection<?> getSortableContainerPropertyIds() {
            return getPropertyIds();
        }

        @Override
        public Comparator<?> getPropertyComparator(Object property_id) {
            // Both properties share this comparator: the String or Integer value in natural order,
            // with null before all others, so names compare case-sensitively.
            return Comparator.nullsFirst(Comparator.naturalOrder());
        }
    }

    @Override
    protected void init(VaadinRequest request) {
        EventList<Person> people = new BasicEventList<>();
        people.addAll(Arrays.asList(new Person("Ann", 31), new Person("Bob", 25),
                new Person("Cyd", 47), new Person("Dee", 38)));
        EventListContainer<Person> container = EventListContainerFactory.create(
                people, new PersonHandler(), this, FILTERABLE, SORTABLE);

        Table table = new Table("People", container);
        // Cell edits are written through the container's properties into the Person objects.
        table.setEditable(true);
        table.setSelectable(true);
        TextField filter = new TextField("Name contains");
        // Each value change drops all filters and then adds one that matches the text anywhere in
        // the name, ignoring case; the container filters again on each of the two calls.
        filter.addValueChangeListener(event -> {
            ((Container.Filterable) container).removeAllContainerFilters();
            ((Container.Filterable) container).addContainerFilter(
                    new SimpleStringFilter("name", event.getValue(), true, false));
        });
        // The table follows the list itself; Remove goes through the container.
        Button add = new Button("Add", event -> people.add(new Person("New", 20)));
        // In this single-select table, table.getValue() is the ID of the selected item.
        Button remove = new Button("Remove", event -> container.removeItem(table.getValue()));
        setContent(new VerticalLayout(filter, new HorizontalLayout(add, remove), table));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(8080);
        // SESSIONS gives the context HTTP sessions, which Vaadin needs to keep its own sessions.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The UI parameter tells VaadinServlet which UI class to build for each page.
        context.addServlet(VaadinServlet.class, "/*")
                .setInitParameter("UI", ExampleUI.class.getName());
        server.setHandler(context);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
