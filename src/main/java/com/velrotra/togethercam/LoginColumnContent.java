/*
 * Draws the login or sign-up form inside a column and starts its submission. All form data lives
 * in state holders passed in by the caller. Each field reads its holder and writes back through a
 * change callback kept in the composition, so a recomposition reuses the same callback. The signup
 * flag chooses the heading, the button labels and whether a name field appears, and the mode
 * button flips it and clears the error. Pressing submit marks the form busy, clears the error,
 * points the Api at the typed server and starts the request in the given coroutine scope.
 */
package com.velrotra.togethercam;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;

// Content of the login panel: form fields, error text and the submit / mode-switch buttons.
final class LoginColumnContent implements Function3 {
    /**
     * The state holders come from the caller, so writes made here reach its later compositions and
     * the submit coroutine.
     */
    final Api api;
    final CoroutineScope scope;
    final Function0<Unit> onDone;
    final MutableState<Boolean> signupState;
    final MutableState<String> nameState;
    final MutableState<String> emailState;
    final MutableState<String> passwordState;
    final MutableState<String> serverState;
    final MutableState<String> errorState;
    final MutableState<Boolean> busyState;

    LoginColumnContent(Api api, CoroutineScope scope, Function0<Unit> onDone, MutableState<Boolean> signupState,
            MutableState<String> nameState, MutableState<String> emailState, MutableState<String> passwordState,
            MutableState<String> serverState, MutableState<String> errorState, MutableState<Boolean> busyState) {
        this.api = api;
        this.scope = scope;
        this.onDone = onDone;
        this.signupState = signupState;
        this.nameState = nameState;
        this.emailState = emailState;
        this.passwordState = passwordState;
        this.serverState = serverState;
        this.errorState = errorState;
        this.busyState = busyState;
    }

    @Override
    public Object invoke(Object columnScope, Object composer, Object changed) {
        invoke((ColumnScope) columnScope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope columnScope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer,
                "C135@5446L52,137@5593L14,137@5575L73,138@5682L17,138@5661L68,139@5761L15,139@5742L74,140@5829L16,141@5930L527,141@5858L599,155@6545L32,155@6470L107:MainActivity.kt#auwk22");
        // Skips the whole body when the flags report no changed parameter and the composer allows
        // skipping, leaving the previous output in place.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing is recorded only while a trace is active, and this start must stay paired with
        // the matching end check at the bottom of the method.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2013410372, changed, -1,
                    "com.velrotra.togethercam.LoginScreen.<anonymous>.<anonymous> (MainActivity.kt:135)");
        }
        MainActivityKt.Heading(signupState.getValue() ? "Create account" : "Jack in",
                composer, 0);
        // The name field sits in its own replaceable group, so its remembered callback slot exists
        // only in sign-up mode, and switching modes replaces this group without shifting the slots
        // of the fields below.
        composer.startReplaceGroup(1360871426);
        ComposerKt.sourceInformation(composer, "136@5540L13,136@5523L39");
        if (signupState.getValue()) {
            String name = nameState.getValue();
            composer.startReplaceGroup(1360872316);
            ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
            final MutableState<String> names = nameState;
            // Built on the first composition, when the slot still holds Empty, and reused
            // afterwards. It captures only the name state holder, which is final for this object,
            // so it never needs rebuilding.
            Object onNameChange = composer.rememberedValue();
            if (onNameChange == Composer.Companion.getEmpty()) {
                onNameChange = (Function1<String, Unit>) it -> {
                    names.setValue(it);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onNameChange);
            }
            composer.endReplaceGroup();
            MainActivityKt.CyberField(name, (Function1) onNameChange, "Name", false, 0, composer, 432, 24);
        }
        composer.endReplaceGroup();

        // Email field with the email keyboard type. Its callback follows the same build-once
        // pattern as the name field.
        String email = emailState.getValue();
        composer.startReplaceGroup(1360874013);
        ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
        final MutableState<String> emails = emailState;
        Object onEmailChange = composer.rememberedValue();
        if (onEmailChange == Composer.Companion.getEmpty()) {
            onEmailChange = (Function1<String, Unit>) it -> {
                emails.setValue(it);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(onEmailChange);
        }
        composer.endReplaceGroup();
        MainActivityKt.CyberField(email, (Function1) onEmailChange, "Email", false,
                MainActivityKt.getEmailKeyboard(), composer, 25008, 8);

        String password = passwordState.getValue();
        composer.startReplaceGroup(1360876864);
        ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
        final MutableState<String> passwords = passwordState;
        Object onPasswordChange = composer.rememberedValue();
        if (onPasswordChange == Composer.Companion.getEmpty()) {
            onPasswordChange = (Function1<String, Unit>) it -> {
                passwords.setValue(it);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(onPasswordChange);
        }
        composer.endReplaceGroup();
        MainActivityKt.CyberField(password, (Function1) onPasswordChange, "Password", true, 0, composer,
                3504, 16);

        // onSubmit reads this server text again at click time, so edits take effect on the next
        // submit.
        String server = serverState.getValue();
        composer.startReplaceGroup(1360879390);
        ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
        final MutableState<String> servers = serverState;
        Object onServerChange = composer.rememberedValue();
        if (onServerChange == Composer.Companion.getEmpty()) {
            onServerChange = (Function1<String, Unit>) it -> {
                servers.setValue(it);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(onServerChange);
        }
        composer.endReplaceGroup();
        MainActivityKt.CyberField(server, (Function1) onServerChange, "Server", false,
                MainActivityKt.getUriKeyboard(), composer, 25008, 8);

        // Drawn on every composition, including when errorState holds an empty string after a
        // clear.
        MainActivityKt.ErrorText(errorState.getValue(), composer, 0);

        String submitLabel = signupState.getValue() ? "Sign up" : "Log in";
        long submitColor = MainActivityKt.getPink();
        // While busyState is true the submit button is disabled, so a second tap cannot launch
        // another request while the flag is set.
        boolean submitEnabled = !busyState.getValue();
        composer.startReplaceGroup(1360885310);
        ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
        // The submit callback captures api, scope and onDone, so it is rebuilt whenever any of
        // them is a different instance from the last composition. The non-short-circuit | runs all
        // three checks, so each one records its current value.
        boolean invalid = composer.changedInstance(api) | composer.changedInstance(scope) | composer.changed(onDone);
        final Api submitApi = api;
        final CoroutineScope submitScope = scope;
        final MutableState<Boolean> busy = busyState;
        final MutableState<String> error = errorState;
        final MutableState<String> submitServer = serverState;
        final Function0<Unit> done = onDone;
        final MutableState<Boolean> signup = signupState;
        final MutableState<String> submitName = nameState;
        final MutableState<String> submitEmail = emailState;
        final MutableState<String> submitPassword = passwordState;
        Object onSubmitClick = composer.rememberedValue();
        if (invalid || onSubmitClick == Composer.Companion.getEmpty()) {
            // The lambda passes the captured holders rather than their values, so onSubmit reads
            // the inputs as they are at click time.
            onSubmitClick = (Function0<Unit>) () -> onSubmit(submitApi, submitScope, busy, error, submitServer, done,
                    signup, submitName, submitEmail, submitPassword);
            composer.updateRememberedValue(onSubmitClick);
        }
        composer.endReplaceGroup();
        MainActivityKt.CyberButton(submitLabel, submitColor, submitEnabled, (Function0) onSubmitClick,
                composer, 48, 0);

        String switchLabel = signupState.getValue() ? "I have an account"
                : "Create an account";
        long switchColor = MainActivityKt.getDim();
        composer.startReplaceGroup(1360904495);
        ComposerKt.sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp");
        // The mode callback captures only state holders, so it is built once and kept.
        final MutableState<Boolean> switchSignup = signupState;
        final MutableState<String> switchError = errorState;
        Object onSwitchClick = composer.rememberedValue();
        if (onSwitchClick == Composer.Companion.getEmpty()) {
            onSwitchClick = (Function0<Unit>) () -> {
                // Reads the flag at click time and writes its inverse, so false becomes true and
                // back. It then clears the error, so a message from one mode does not carry into
                // the other.
                switchSignup.setValue(!switchSignup.getValue());
                switchError.setValue("");
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(onSwitchClick);
        }
        composer.endReplaceGroup();
        MainActivityKt.CyberButton(switchLabel, switchColor, false, (Function0) onSwitchClick, composer,
                3120, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    /**
     * Runs on the click. Busy and the cleared error are set before the launch so the UI shows them
     * at once, and the Api server is set first so the request uses the current server text.
     */
    private static Unit onSubmit(Api api, CoroutineScope scope, MutableState<Boolean> busyState,
            MutableState<String> errorState, MutableState<String> serverState, Function0<Unit> onDone,
            MutableState<Boolean> signupState, MutableState<String> nameState, MutableState<String> emailState,
            MutableState<String> passwordState) {
        busyState.setValue(true);
        errorState.setValue("");
        api.setServer(serverState.getValue());
        // Uses the default context and start mode of launch. The coroutine receives onDone and
        // every form state, and the returned Job is not kept, so this method cannot cancel it.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                LoginActionKt.loginAction(api, onDone, signupState, nameState, emailState,
                        passwordState, errorState, busyState));
        return Unit.INSTANCE;
    }
}
