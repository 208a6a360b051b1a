/*
 * Presents a Glazed Lists EventList as a Vaadin 7 indexed container by acting as the invocation
 * handler behind a proxy. Each proxied call goes first to the decorator whose functionality class
 * declares the method, and otherwise to this object's own implementation through reflection. Each
 * decorator wraps the user's list in turn. The outermost wrapper is the list that the ID manager
 * indexes, that reads and writes lock, and that a listener watches. That listener merges list
 * changes into add and remove item set events and delivers them through the associated UI's
 * access. It falls back to one full item set change on reordering or when a per-event limit is
 * exceeded; a detached UI disposes the handler, after which every proxied call except dispose
 * throws IllegalStateException.
 */
package com.alderen.vaadin.glazedlists;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.vaadin.ui.UI;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.AbstractContainer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractContainer for its item set change listener list and fireItemSetChange methods;
 * the interfaces it implements are what invoke can route proxied calls to.
 */
class EventListContainerInvocationHandler<E> extends AbstractContainer
        implements Container.ItemSetChangeNotifier, Container.Indexed, EventListContainer<E>,
        InvocationHandler {
    private static final Logger LOG =
            LoggerFactory.getLogger(EventListContainerInvocationHandler.class);

    /**
     * Supplies property IDs, types and values for the items and properties this container builds,
     * and is passed to each decorator's wrap.
     */
    protected final PropertyHandler<E> property_handler;
    private final UI associated_ui;
    /**
     * Order matters twice: in setSource each decorator wraps the result of the one before it, and
     * in invoke the first decorator whose functionality class matches a method's declaring class
     * handles that method. Holds an empty list when null was given.
     */
    private final List<BehaviorDecorator<E>> decorators;
    /**
     * Maps between item IDs, indexes and source objects over the outermost wrapped list; every
     * index-based container method delegates to it, so setSource must point it at each new list.
     */
    private final IDManager<E> id_manager;
    /**
     * Attached to the current wrapped list only; setSource and dispose detach it from the previous
     * one.
     */
    private final ListEventListener<E> source_list_listener;
    /**
     * Reference to the "real" source list, as created by the user. This doesn't change even if the
     * container behaviors change.
     */
    private volatile EventList<E> user_source_list;
    /**
     * Reference to the wrapped version of the user's source list, after decorators have been added.
     */
    private volatile EventList<E> source_list;
    /**
     * Any lists created to build on top of the user's source list. This does not include the user's
     * list itself, but does include 'source_list' when it was created by a decorator. These will be
     * disposed along with this handler.
     */
    private volatile Collection<EventList<E>> lists_to_dispose;
    /**
     * Handed to each decorator and to every item and property created here. It signals an in-place
     * change to an element by setting the element at its own index to itself under the write lock,
     * so the list reports an update at that index.
     */
    private final Consumer<E> update_dispatcher = obj -> {
        // Reading the volatile field once keeps the lock, the lookup and the set on the same list
        // even if setSource swaps it meanwhile.
        EventList<E> source_list = this.source_list;
        source_list.getReadWriteLock().writeLock().lock();
        try {
            // indexOf follows List equality, so the first element equal to obj is the one that
            // gets updated.
            int index = source_list.indexOf(obj);
            source_list.set(index, source_list.get(index));
        } finally {
            source_list.getReadWriteLock().writeLock().unlock();
        }
    };

    /**
     * Identity hash of the current wrapped list, used to tell lists apart in trace logs.
     */
    private volatile String source_list_id_for_logging;
    /**
     * Set at the end of dispose; invoke and access both check it, so once it is true proxied calls
     * fail and no more UI tasks are queued.
     */
    private volatile boolean disposed = false;

    /**
     * Decorators receive the update dispatcher before setSource wraps the list, and setSource runs
     * without firing an event because no listener can be registered yet. A null source list fails
     * here with NullPointerException, not with the IllegalArgumentException from setSource.
     */
    EventListContainerInvocationHandler(EventList<E> source_list,
            PropertyHandler<E> property_handler, IDManager<E> id_manager, UI associated_ui,
            List<BehaviorDecorator<E>> decorators, int max_events_per_block) {
        Objects.requireNonNull(source_list);
        this.property_handler = Objects.requireNonNull(property_handler);
        this.id_manager = Objects.requireNonNull(id_manager);
        this.associated_ui = Objects.requireNonNull(associated_ui);
        if (decorators == null) {
            this.decorators = Collections.emptyList();
        } else {
            this.decorators = decorators;
            decorators.forEach(decorator -> decorator.initUpdateConsumer(update_dispatcher));
        }
        // A max_events_per_block of zero or less, or Integer.MAX_VALUE, means no limit; see
        // listChanged.
        source_list_listener = new ImmediateDispatchingListener(max_events_per_block);
        setSource(source_list, false);
    }

    /**
     * Because methods are matched by their declaring class, a decorator only receives methods
     * declared directly in its functionality class. Reflection wraps an exception thrown by the
     * target in InvocationTargetException, so it is unwrapped to make a proxied call throw what a
     * direct call would.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class declaring_class = method.getDeclaringClass();
        if (disposed) {
            // dispose stays callable after disposal, so disposing again is a no-op rather than an
            // error.
            if (method.getName().equals("dispose")) {
                return null;
            }
            throw new IllegalStateException("Container cannot be used after disposal");
        }
        try {
            // See if any of the decorators take care of it.
            for (BehaviorDecorator<E> decorator : decorators) {
                if (declaring_class.equals(decorator.containerFunctionalityClass())) {
                    return decorator.handleMethod(method, args);
                }
            }
            // Otherwise the core functionality handles it.
            return method.invoke(this, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public EventList<E> getSource() {
        // The list as passed to setSource, without any decorator wrappers.
        return user_source_list;
    }

    @Override
    public EventList<E> getTransformedSource() {
        // The outermost decorator wrapper, or the user's own list when there are no decorators;
        // item IDs and indexes refer to this list.
        return source_list;
    }

    @Override
    public void setSource(EventList<E> source_list) {
        setSource(source_list, true);
    }

    /**
     * Steps run in order: unhook the listener from the old wrapped list, dispose the old wrappers,
     * build the new chain, publish the fields, then attach the ID manager and the listener. With
     * decorators A and B the chain is B.wrap(A.wrap(user)). Both wrappers are disposed later,
     * while the user's list never is.
     */
    private void setSource(EventList<E> user_source_list, boolean fire_source_change) {
        if (user_source_list == null) {
            throw new IllegalArgumentException("source_list cannot be null");
        }
        EventList<E> old_source_list = source_list;
        if (old_source_list != null) {
            try {
                old_source_list.removeListEventListener(source_list_listener);
            } catch (IllegalArgumentException ex) {
                // Ignore, this probably happened because the list was previously set but then
                // disposed.
            }
        }
        // The old wrappers are disposed even when the same user list is set again, because a fresh
        // chain is built below.
        Collection<EventList<E>> to_dispose = lists_to_dispose;
        if (to_dispose != null) {
            to_dispose.forEach(EventList::dispose);
        }
        // Wrap the source list, if necessary, with all of the decorators.
        EventList<E> list = user_source_list;
        to_dispose = null;
        for (BehaviorDecorator<E> decorator : decorators) {
            list = decorator.wrap(list, property_handler);
            if (to_dispose == null) {
                to_dispose = new ArrayList<>();
            }
            to_dispose.add(list);
        }

        this.user_source_list = user_source_list;
        this.lists_to_dispose =
                (to_dispose == null) ? Collections.<EventList<E>>emptySet() : to_dispose;
        source_list = list;
        source_list_id_for_logging = String.valueOf(System.identityHashCode(list));
        // The ID manager is pointed at the new list before the listener is added, since
        // listChanged looks IDs up through it.
        id_manager.setSource(list);
        list.addListEventListener(source_list_listener);
        if (fire_source_change) {
            // Null events make fireEvents send one plain full item set change.
            fireEvents(null, null);
        }
    }

    /**
     * Detaches the listener and disposes only the decorator wrappers and the ID manager, so the
     * user's list stays usable. fireEvents and access also call this when the UI turns out to be
     * detached.
     */
    @Override
    public void dispose() {
        EventList<E> source_list = this.source_list;
        if (source_list != null) {
            try {
                source_list.removeListEventListener(source_list_listener);
            } catch (IllegalArgumentException ex) {
                // Ignore, this probably happened because the list was previously set but then
                // disposed.
            }
        }
        lists_to_dispose.forEach(EventList::dispose);
        id_manager.dispose();
        // Set last, after the lists and the ID manager are released.
        disposed = true;
    }

    @Override
    public E getSourceObject(Object item_id) {
        // A null ID has no source object, and the ID manager is not asked about it.
        if (item_id == null) {
            return null;
        }
        return id_manager.getSourceObject(item_id);
    }

    @Override
    public E getSourceObject(Item item) {
        if (item == null) {
            return null;
        }
        // Only PropertyHandlerItem instances, such as those built by getItem, are accepted; any
        // other Item type fails the cast.
        return ((PropertyHandlerItem<E>) item).getObject();
    }

    // -----------------------------------------------------------------------------------------
    // Core container methods implemented by invocation handler. Anything excluded from this
    // section can be handled by core container methods, or by decorators.
    // -----------------------------------------------------------------------------------------

    @Override
    public Item getItem(Object itemId) {
        // Each call builds a new item around the current source object; an unknown or null ID
        // yields null.
        E sourceObject = getSourceObject(itemId);
        if (sourceObject == null) {
            return null;
        }
        return new PropertyHandlerItem<>(sourceObject, property_handler, update_dispatcher);
    }

    @Override
    public Collection<?> getItemIds() {
        // An empty container returns an empty set without asking the ID manager; otherwise the IDs
        // for indexes 0 to size-1 come from it.
        int size = size();
        if (size == 0) {
            return Collections.emptySet();
        }
        return id_manager.getItemIds(0, size);
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        if (itemId == null) {
            return null;
        }
        // Like getItem, each call builds a new property around the source object and returns null
        // for a null or unknown ID.
        E object = id_manager.getSourceObject(itemId);
        if (object == null) {
            return null;
        }
        return new PropertyHandlerProperty<>(object, propertyId, property_handler,
                update_dispatcher);
    }

    @Override
    public int size() {
        return id_manager.size();
    }

    @Override
    public boolean containsId(Object itemId) {
        // Null IDs are never contained and are not passed to the ID manager.
        return itemId != null && id_manager.containsId(itemId);
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        // Every addItem form throws: items appear only when the source list itself changes.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * The index is looked up under the write lock, so it cannot go stale before the remove. An ID
     * that maps to a negative or past-the-end index returns false. Listeners learn of the removal
     * through the list event, not from this method.
     */
    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        if (itemId == null) {
            return false;
        }
        // Read once, so the lock and the removal act on the same list even if setSource runs
        // concurrently.
        EventList<E> source_list = this.source_list;
        Lock lock = source_list.getReadWriteLock().writeLock();
        lock.lock();
        try {
            int index = indexOfId(itemId);
            if (index < 0 || index >= source_list.size()) {
                return false;
            }
            source_list.remove(index);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        EventList<E> source_list = this.source_list;
        Lock lock = source_list.getReadWriteLock().writeLock();
        lock.lock();
        try {
            // The list events from clear, not this method, produce the item set change.
            source_list.clear();
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        // Properties come only from the property handler; addContainerProperty and
        // removeContainerProperty throw.
        return property_handler.getPropertyIds();
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return property_handler.getType(propertyId);
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    // -----------------------------------------------------------------------------------------
    // Explicit implementation of the item set change listener methods.
    // -----------------------------------------------------------------------------------------

    @Override
    public void addItemSetChangeListener(ItemSetChangeListener listener) {
        // Makes AbstractContainer's listener registration public, as ItemSetChangeNotifier
        // requires; the behaviour is inherited unchanged.
        super.addItemSetChangeListener(listener);
    }

    @Override
    public void addListener(ItemSetChangeListener listener) {
        super.addListener(listener);
    }

    @Override
    public void removeItemSetChangeListener(ItemSetChangeListener listener) {
        super.removeItemSetChangeListener(listener);
    }

    @Override
    public void removeListener(ItemSetChangeListener listener) {
        super.removeListener(listener);
    }

    // -----------------------------------------------------------------------------------------
    // Indexed methods
    // -----------------------------------------------------------------------------------------

    @Override
    public Item addItemAt(int index, Object newItemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object addItemAt(int index) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<?> getItemIds(int startIndex, int numberOfItems) {
        // Indexed queries all go to the ID manager, which indexes the outermost wrapped list
        // rather than the user's list.
        return id_manager.getItemIds(startIndex, numberOfItems);
    }

    @Override
    public Object getIdByIndex(int index) {
        return id_manager.getIdByIndex(index);
    }

    @Override
    public int indexOfId(Object itemId) {
        return id_manager.indexOfId(itemId);
    }

    @Override
    public Object nextItemId(Object itemId) {
        return id_manager.nextItemId(itemId);
    }

    @Override
    public Object prevItemId(Object itemId) {
        return id_manager.prevItemId(itemId);
    }

    @Override
    public Object firstItemId() {
        return id_manager.firstItemId();
    }

    @Override
    public Object lastItemId() {
        return id_manager.lastItemId();
    }

    @Override
    public boolean isFirstId(Object itemId) {
        return id_manager.isFirstId(itemId);
    }

    @Override
    public boolean isLastId(Object itemId) {
        return id_manager.isLastId(itemId);
    }

    @Override
    public Object addItemAfter(Object previousItemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Item addItemAfter(Object previousItemId, Object newItemId)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    // -----------------------------------------------------------------------------------------
    // Implementation specific
    // -----------------------------------------------------------------------------------------

    private void fireEvents(ItemSetChangeEvent event1, ItemSetChangeEvent event2) {
        // A null event1 asks for one full item set change, and event2 is only sent after event1.
        assert event2 == null || event1 != null :
                "If event2 is not null, event1 must be non-null (event1=" + event1 + " event2=" +
                event2 + ")";
        try {
            if (event1 == null) {
                fireItemSetChange();
            } else {
                fireItemSetChange(event1);
                if (event2 != null) {
                    fireItemSetChange(event2);
                }
            }
        } catch (UIDetachedException ex) {
            // Fired directly rather than through access; a detached UI disposes the handler
            // instead of failing the setSource call that fired.
            dispose();
        }
    }

    /**
     * Runs the task through the UI. Returns false once the UI is detached: like fireEvents, the
     * container then releases its lists rather than fail the change to the list.
     */
    private boolean access(Runnable task) {
        try {
            if (!disposed) {
                associated_ui.access(task);
            }
        } catch (UIDetachedException ex) {
            dispose();
        }
        // Also false when the handler was already disposed and the task was skipped. UI.access may
        // run the task later, so true only means the task was handed over.
        return !disposed;
    }

    /**
     * Converts each list event into container events, merging runs of same-type changes at
     * adjacent indexes into blocks. It runs on the thread that changed the list, while all firing
     * goes through access.
     */
    private class ImmediateDispatchingListener implements ListEventListener<E> {
        /**
         * Cap on container events per list event; an update block uses two slots because it
         * becomes a removal and an addition.
         */
        private final int max_events_per_block;

        ImmediateDispatchingListener(int max_events_per_block) {
            this.max_events_per_block = max_events_per_block;
        }

        public void listChanged(ListEvent<E> event) {
            LOG.trace("Received list event from list {}: {}", source_list_id_for_logging, event);
            // A reordering is not walked row by row; one full item set change covers it, and going
            // through access means a detached UI disposes the handler rather than throwing to the
            // code that reordered the list.
            if (event.isReordering()) {
                LOG.trace("Source list {} was reordered, firing full item set change",
                        source_list_id_for_logging);
                access(() -> fireItemSetChange());
                return;
            }

            // If event blocks are being merged, the following will be set to something other than
            // '-1'.
            int block_type = -1;
            int block_start = -1;
            int block_end = -1;
            // IDs of the first item of the current block before and after the change, when known.
            Object leading_old_id = null;
            Object leading_new_id = null;

            // Without an event limit, events are fired as they're processed. With a limit, they
            // are collected and fired together once all changes are processed.
            AtomicInteger next_index = new AtomicInteger(0);
            // If there is an event limit, this will be non-null:
            ItemSetChangeEvent[] events;
            // Returns false to stop the walk: in unlimited mode once the handler is disposed, and
            // in limited mode once the array is full.
            Predicate<ItemSetChangeEvent> event_processor;
            // Unlimited mode fires each block as soon as it is built, using one access per event;
            // limited mode buffers up to max_events_per_block events and fires them in one access
            // at the end. With a limit of 4, two update blocks fill slots 0 to 3, so a third
            // update block overflows on its fifth event.
            if (max_events_per_block <= 0 || max_events_per_block >= Integer.MAX_VALUE) {
                events = null;
                event_processor = change_event -> access(() -> fireItemSetChange(change_event));
            } else {
                events = new ItemSetChangeEvent[max_events_per_block];
                event_processor = change_event -> {
                        // An AtomicInteger gives the lambdas a shared mutable counter; when no
                        // overflow occurs, its final value equals the number of events stored.
                        int index = next_index.getAndIncrement();
                        if (index >= events.length) {
                            return false;
                        } else {
                            events[index] = change_event;
                            return true;
                        }
                };
            }

            boolean overflow = false;
            // Each change either extends the open block or closes it, building and processing that
            // block before a new one starts at this change. For inserts at 3, 4 and 5 followed by
            // a delete at 1, the delete closes block 3-5 and sends one add event for 3 items at
            // index 3, then opens a new block that is sent after the loop.
            while (event.next()) {
                if (block_type != -1) {
                    if (!canJoinEvent(block_type, block_start, block_end, event.getType(),
                            event.getIndex())) {
                        // Build and send event before proceeding with new row change
                        boolean success = buildAndProcessEvent(block_type, block_start, block_end,
                                leading_old_id, leading_new_id, event_processor);
                        // A rejected event stops the walk; the full item set change sent on
                        // overflow covers the remaining changes.
                        if (!success) {
                            overflow = true;
                            break;
                        }
                    } else {
                        // New change can be merged, increment end index.
                        block_end++;
                        // For deletes the start stays fixed and the end only counts rows, so
                        // deletes at 3, 3 and 3 give a removal of 3 items from index 3.
                        continue;
                    }
                }

                block_type = event.getType();
                block_start = event.getIndex();
                block_end = event.getIndex();
                // Only inserts and updates leave a row at block_start afterwards, so only they
                // take a new leading ID from the ID manager.
                if (block_type != ListEvent.DELETE) {
                    leading_new_id = id_manager.getIdByIndex(block_start);
                }
                E old_value = event.getOldValue();
                // An insert has no old ID, and an unknown old value cannot be mapped to one; an
                // earlier block's ID must not stand in for it.
                if (block_type != ListEvent.INSERT && old_value != ListEvent.UNKNOWN_VALUE) {
                    // The old ID is looked up from the block's start index together with the row's
                    // old value.
                    leading_old_id = id_manager.getIdForOldValue(block_start, old_value);
                } else {
                    leading_old_id = null;
                }
            }
            // The last open block is built only here, unless a rejection already forced overflow.
            // An event with no changes leaves block_type at -1 and fires no events.
            if (!overflow && block_type != -1) {
                overflow = !buildAndProcessEvent(block_type, block_start, block_end, leading_old_id,
                        leading_new_id, event_processor);
            }

            // An overflow replaces any events already buffered. In unlimited mode a rejection only
            // comes from disposal, and then this access call does nothing.
            if (overflow) {
                LOG.trace(
                        "Max event limit was hit for events from source list {}, firing full item set change",
                        source_list_id_for_logging);
                access(() -> fireItemSetChange());
            } else if (events != null) {
                // The event strings are built only when trace logging is on.
                if (LOG.isTraceEnabled()) {
                    int count = next_index.get();
                    LOG.trace("Firing {} events for changes from source list {}: {}", count,
                            source_list_id_for_logging, Arrays.stream(events).limit(count)
                            .map(Object::toString).collect(Collectors.joining(", ")));
                }
                // One UI access fires all buffered events in their original order.
                access(() -> {
                    for (int i = 0; i < next_index.get(); i++) {
                        fireItemSetChange(events[i]);
                    }
                });
            }
        }

        private boolean canJoinEvent(int block_type, int block_start, int block_end,
                int event_type, int event_index) {
            // Block 3-5 of inserts or updates accepts an index from 3 through 6; index 6 extends
            // the block. Deletes come at the index left after the earlier ones, so only a delete
            // at 3 joins; one at 4 is the row after a kept one.
            if (block_type != event_type) {
                return false;
            }
            if (event_type == ListEvent.DELETE) {
                return event_index == block_start;
            }
            // Ensure index of change is in range that can be merged with this event.
            if (event_index < block_start) {
                return false;
            }
            if (event_index > block_end + 1) {
                return false;
            }
            return true;
        }

        /**
         * Returns false once the processor rejects an event: the limit is hit or the UI is gone.
         */
        private boolean buildAndProcessEvent(int type, int start, int end, Object leading_old_id,
                Object leading_new_id, Predicate<ItemSetChangeEvent> event_processor) {
            // Build the container event(s) for a merged block and pass them to the processor.
            switch (type) {
                // The count is end - start + 1, so block 3-5 reports 3 rows; a delete block does
                // not use leading_new_id.
                case ListEvent.DELETE: {
                    return event_processor.test(
                            new RemovedBlockEvent(start, leading_old_id, end - start + 1,
                                    EventListContainerInvocationHandler.this));
                }
                // An updated run is reported as a removal and then an addition of the same count
                // at the same index, carrying the old and new leading IDs; the addition is skipped
                // if the removal is rejected.
                case ListEvent.UPDATE: {
                    boolean success =
                            event_processor.test(new RemovedBlockEvent(start, leading_old_id,
                                    end - start + 1, EventListContainerInvocationHandler.this));
                    return success && event_processor.test(
                            new AddedBlockEvent(start, leading_new_id, end - start + 1,
                                    EventListContainerInvocationHandler.this));
                }
                case ListEvent.INSERT: {
                    return event_processor.test(new AddedBlockEvent(start, leading_new_id,
                            end - start + 1, EventListContainerInvocationHandler.this));
                }
                // The loop only passes the types of the events it read; with assertions off, any
                // other type counts as a rejection.
                default: {
                    assert false : "Unexpected event type: " + type;
                    return false;
                }
            }
        }
    }

    /**
     * Holds one merged run of added rows with this container as the event source; it never changes
     * after construction.
     */
    private static class AddedBlockEvent implements Container.Indexed.ItemAddEvent {
        private final int start;
        private final Object start_id;
        private final int count;
        private final Container container;

        AddedBlockEvent(int start, Object start_id, int count, Container container) {
            this.start = start;
            this.start_id = start_id;
            this.count = count;
            this.container = container;
        }

        @Override
        public int getFirstIndex() {
            return start;
        }

        @Override
        public Object getFirstItemId() {
            return start_id;
        }

        @Override
        public int getAddedItemsCount() {
            return count;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        public String toString() {
            // For start 3 and count 3 this gives "+3-5", as shown in trace logging.
            return "+" + start + "-" + (start + (count - 1));
        }
    }

    /**
     * Counterpart for removed runs; its first item ID is null when the change's old value was
     * unknown, because the loop clears the ID in that case.
     */
    private static class RemovedBlockEvent implements Container.Indexed.ItemRemoveEvent {
        private final int start;
        private final Object start_id;
        private final int count;
        private final Container container;

        RemovedBlockEvent(int start, Object start_id, int count, Container container) {
            this.start = start;
            this.start_id = start_id;
            this.count = count;
            this.container = container;
        }

        @Override
        public int getFirstIndex() {
            return start;
        }

        @Override
        public Object getFirstItemId() {
            return start_id;
        }

        public int getRemovedItemsCount() {
            return count;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        public String toString() {
            // Gives "X3-5" for three rows removed from index 3.
            return "X" + start + "-" + (start + (count - 1));
        }
    }
}
