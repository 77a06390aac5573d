/*
 * One adapter class serves many interfaces through a single delegate field. Each method casts
 * delegate to the type it needs and forwards to it, so a call only works when delegate holds that
 * type and otherwise throws ClassCastException. The message-factory methods expect an array of
 * factories, and writeMessage expects a MessageWriter. fromBytes builds a wrapper around a decoded
 * key.
 */
package melviza.core;

import android.os.CancellationSignal;
import android.view.View;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.behavior.SwipeDismissBehavior;

import io.nekohasekai.libbox.Func;

import java.net.ProtocolException;
import java.util.List;
import java.util.Optional;

public final class ObjectWrapper implements SwipeDismissCallback, ValueFinder, MessageCaller, DiagnosticsCallback, Func,
    CancelableTask, ValueMapper, MessageFactory {
  public Object delegate;

  public ObjectWrapper(Object obj) {
    this.delegate = obj;
  }

  /**
   * The access object is only checked for null; a null one throws before any decoding happens.
   */
  public static ObjectWrapper fromBytes(byte[] bytes, SecretKeyAccess secretKeyAccess) {
    if (secretKeyAccess == null) {
      throw new NullPointerException("SecretKeyAccess required");
    }
    return new ObjectWrapper(KeyDecoder.decode(bytes));
  }

  @Override
  public boolean hideOnSwipe(View view) {
    SwipeDismissBehavior<View> swipeDismissBehavior = (SwipeDismissBehavior) this.delegate;
    // Only when r(view) is true is the view moved off by its own width and made transparent. It
    // moves left for d == 0 with right-to-left layout or d == 1 with left-to-right layout, and
    // right in every other case.
    if (swipeDismissBehavior.r(view)) {
      boolean isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      int i = swipeDismissBehavior.d;
      view.offsetLeftAndRight(((i == 0 && isRtl) || (i == 1 && !isRtl)) ? -view.getWidth()
          : view.getWidth());
      view.setAlpha(0.0f);
      return true;
    }
    return false;
  }

  @Override
  public Object call(ElementHandler elementHandler, CallOptions callOptions) {
    // The element handler is wrapped in a WrappedRequest with a null second argument before being
    // forwarded.
    return ((MessageCaller) this.delegate).call(new WrappedRequest(elementHandler, null), callOptions);
  }

  @Override
  public MessageSerializer serializerFor(Class<?> cls) {
    MessageFactory[] factories = (MessageFactory[]) this.delegate;
    // Only the first two factories are checked, in order, and the first that supports the type
    // supplies the serializer; if neither does, the exception names the class.
    for (int i = 0; i < 2; i++) {
      MessageFactory factory = factories[i];
      if (factory.supportsType(cls))
        return factory.serializerFor(cls);
    }
    throw new UnsupportedOperationException("No factory is available for message type: ".concat(cls.getName()));
  }

  @Override
  public void resetState() {
  }

  @Override
  public void logAndSetResult(int i, Object obj) {
    // The code is reported to diagnostics before it is set as the receiver's result code.
    LogHolder.diagnostics.report(i, obj);
    ((ProfileInstallReceiver) this.delegate).setResultCode(i);
  }

  @Override
  public Object findOptional(Object obj) {
    // A null result from the delegate becomes an empty Optional.
    return Optional.ofNullable(((ValueFinder) this.delegate).findOptional((OptionalKey) obj));
  }

  @Override
  public Object mapValue(Object obj, Object value) {
    String str = (String) value;
    ConfigHolder configHolder = (ConfigHolder) this.delegate;
    IndexOffset offset = configHolder.offset;
    IndexMapper mapper = offset.mapper;
    List values = configHolder.values;
    // The string's list index is shifted by base before mapping, and the mapped number is shifted
    // back. With values ["a","b"] and base 1, "b" sends 2 to the mapper, and a result of 1 returns
    // "a". A missing string sends -1 plus base.
    Number number = (Integer) mapper.map(obj, values.indexOf(str) + offset.base);
    if (number != null) {
      return (String) values.get(number.intValue() - offset.base);
    }
    return null;
  }

  @Override
  public PickerConfig getState() {
    return ((MessageCaller) this.delegate).getState();
  }

  @Override
  public boolean supportsType(Class<?> cls) {
    MessageFactory[] factories = (MessageFactory[]) this.delegate;
    // Mirrors serializerFor and checks only the first two factories.
    for (int i = 0; i < 2; i++) {
      if (factories[i].supportsType(cls))
        return true;
    }
    return false;
  }

  @Override
  public void invoke() {
    ((CancellationSignal) this.delegate).cancel();
  }

  public void removeChildAt(int i) {
    RecyclerView recyclerView = (RecyclerView) this.delegate;
    View childAt = recyclerView.getChildAt(i);
    if (childAt != null) {
      RecyclerView.I(childAt);
      childAt.clearAnimation();
    }
    recyclerView.removeViewAt(i);
  }

  // Writes the message as a group: start tag (wire type 3), body, end tag (wire type 4).
  public void writeMessage(int i, Object obj, MessageFieldsWriter fieldsWriter) throws ProtocolException {
    MessageValue messageValue = (MessageValue) obj;
    MessageWriter messageWriter = (MessageWriter) this.delegate;
    // Both tags use the same field number i so a reader can pair the end tag with its start tag.
    messageWriter.writeTag(i, 3);
    fieldsWriter.writeTo(messageValue, messageWriter.writer);
    messageWriter.writeTag(i, 4);
  }

  public ObjectWrapper() {
  }
}
