/*
 * Drives a sign-in screen with three layouts chosen by uiMode: a main menu offering Microsoft or
 * email sign-in, an email and password form for login and registration, and a password reset form.
 * Each action checks its input on the calling thread, runs the network call on a named background
 * thread, and posts the outcome back through f_96541_.execute, where isLoading, statusMessage and
 * statusColor are updated for m_88315_ to draw. Login, registration and Microsoft sign-in first
 * compare the bundled terms version with TunnelConfig and may detour through TermsOfServiceScreen,
 * whose callback resumes the same flow. A successful login ends in a profile lookup that opens
 * either TunnelyMainScreen or UsernameSelectionScreen with the original parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.braretec.tunnelyrefab.auth.OAuthHelper;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

public class LoginScreen extends Screen {

   /**
    * Screen reopened by the Back button and by m_7379_, and handed on to TunnelyMainScreen or
    * UsernameSelectionScreen once login finishes.
    */
   private final Screen parent;
   private EditBox emailBox;
   private EditBox passwordBox;
   /**
    * An empty message means nothing is drawn in the status area; every mode switch resets it to
    * empty.
    */
   private String statusMessage = "";
   /**
    * Starts at 16777215; the flows set 16776960 while work runs, 16711680 on failure and 65280 on
    * success.
    */
   private int statusColor = 16777215;
   /**
    * Stops handleLogin, handleRegister, handleMicrosoftLogin and handlePasswordReset from starting
    * a second request while one is in flight, and shows the wait line in m_88315_; every path that
    * sets it true clears it in a posted callback.
    */
   private boolean isLoading = false;
   /**
    * One of main, email or reset; m_7856_ and m_88315_ both branch on it, and any other value
    * builds no widgets and draws only the title.
    */
   private String uiMode = "main";
   /**
    * These positions are computed while a form is built and read by m_88315_ to place the labels;
    * passwordLabelY keeps its last value in reset mode, where it is not drawn.
    */
   private int formStartY;
   private int emailLabelY;
   private int emailInputY;
   private int passwordLabelY;
   private int passwordInputY;

   public LoginScreen(Screen parent) {
      super(Component.m_237113_("Tunnely - Login"));
      this.parent = parent;
   }

   /**
    * Calls m_169413_ before adding widgets, then builds exactly one layout from uiMode; the mode
    * buttons only change uiMode and call m_232761_ rather than adding widgets themselves.
    */
   protected void m_7856_() {
      super.m_7856_();
      this.m_169413_();
      if (this.uiMode.equals("main")) {
         this.initMainMenu();
      } else if (this.uiMode.equals("email")) {
         this.initEmailPasswordForm();
      } else if (this.uiMode.equals("reset")) {
         this.initPasswordResetForm();
      }
   }

   private void initMainMenu() {
      int buttonWidth = Math.min(280, this.f_96543_ - 40);
      int buttonHeight = 30;
      int centerX = this.f_96543_ / 2 - buttonWidth / 2;
      int availableHeight = this.f_96544_ - 120;
      int totalContentHeight = 170;
      // Centers the 170-pixel block below a 70-pixel header with at least 10 pixels of margin: on
      // height 240, availableHeight is 120 and (120-170)/2 is -25, so startY is 80; on height 480
      // it is 70+95=165. m_88315_ repeats this formula to place the divider, so both must change
      // together.
      int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
      this.m_142416_(
         (
               Button.m_253074_(
                     Component.m_237113_("🔷 Sign in with Microsoft"), button -> this.handleMicrosoftLogin()
                  )
                  .m_252987_(centerX, startY, buttonWidth, buttonHeight)
            )
            .m_253136_()
      );
      // Placed 70 below the first button, leaving a 40-pixel gap for the divider and the OR label
      // that m_88315_ draws at startY+45.
      this.m_142416_(
         (
               Button.m_253074_(Component.m_237113_("✉ Sign in with Email"), button -> {
                     // Clearing the status keeps a message from one form from carrying over to the
                     // next.
                     this.uiMode = "email";
                     this.statusMessage = "";
                     this.m_232761_();
                  })
                  .m_252987_(centerX, startY + 70, buttonWidth, buttonHeight)
            )
            .m_253136_()
      );
      // Anchored 30 pixels above the bottom edge, independent of startY.
      this.m_142416_(
         Button.m_253074_(Component.m_237113_("← Back"), button -> this.f_96541_.m_91152_(this.parent))
            .m_252987_(centerX, this.f_96544_ - 30, buttonWidth, 20)
            .m_253136_()
      );
   }

   private void initEmailPasswordForm() {
      int inputWidth = Math.min(300, this.f_96543_ - 60);
      int inputHeight = 20;
      int centerX = this.f_96543_ / 2 - inputWidth / 2;
      int titleHeight = 60;
      int labelHeight = 12;
      int labelGap = 12;
      int inputToInputGap = 30;
      int buttonHeight = 20;
      int buttonGap = 8;
      int bottomMargin = 30;
      int statusMargin = 60;
      // Sums to 202 pixels: two label rows of 24, two 20-pixel boxes, the 30-pixel gap between
      // them and three buttons with their 8-pixel gaps.
      int totalFormHeight = labelHeight
         + labelGap
         + inputHeight
         + inputToInputGap
         + labelHeight
         + labelGap
         + inputHeight
         + buttonGap
         + buttonHeight
         + buttonGap
         + buttonHeight
         + buttonGap
         + buttonHeight;
      int availableHeight = this.f_96544_ - titleHeight - bottomMargin - statusMargin;
      // availableHeight is the height minus 150; on height 240 it is 90, below 202, so formStartY
      // falls back to 70, while on height 480 it is 330 and the form starts at 60+(330-202)/2=124.
      if (totalFormHeight > availableHeight) {
         this.formStartY = titleHeight + 10;
      } else {
         this.formStartY = titleHeight + (availableHeight - totalFormHeight) / 2;
      }

      // With formStartY 124 the email box sits at 148, the password label at 198 and the password
      // box at 222; the label positions stay in fields because m_88315_ draws the labels there.
      this.emailLabelY = this.formStartY;
      this.emailInputY = this.emailLabelY + labelHeight + labelGap;
      this.emailBox = new EditBox(
         this.f_96547_, centerX, this.emailInputY, inputWidth, inputHeight, Component.m_237113_("Email")
      );
      this.emailBox.m_94199_(100);
      this.emailBox.m_257771_(Component.m_237113_("Enter your email"));
      this.m_142416_(this.emailBox);
      this.passwordLabelY = this.emailInputY + inputHeight + inputToInputGap;
      this.passwordInputY = this.passwordLabelY + labelHeight + labelGap;
      this.passwordBox = new EditBox(
         this.f_96547_, centerX, this.passwordInputY, inputWidth, inputHeight, Component.m_237113_("Password")
      );
      this.passwordBox.m_94199_(100);
      this.passwordBox.m_257771_(Component.m_237113_("Enter your password"));
      // The formatter lambda maps any text to asterisks of the same length, so what is drawn never
      // contains the typed characters.
      this.passwordBox.m_94149_((text, cursor) -> FormattedCharSequence.m_13714_("*".repeat(text.length()), Style.f_131099_));
      this.m_142416_(this.passwordBox);
      int buttonY = this.passwordInputY + inputHeight + buttonGap;
      // Two buttons share the row with an 8-pixel gap: with inputWidth 300, halfWidth is 146 and
      // Register starts at centerX+154, ending flush with the boxes.
      int halfWidth = (inputWidth - 8) / 2;
      this.m_142416_(
         (
               Button.m_253074_(Component.m_237113_("Login"), button -> this.handleLogin())
                  .m_252987_(centerX, buttonY, halfWidth, buttonHeight)
            )
            .m_253136_()
      );
      this.m_142416_(
         (
               Button.m_253074_(Component.m_237113_("Register"), button -> this.handleRegister())
                  .m_252987_(centerX + halfWidth + 8, buttonY, halfWidth, buttonHeight)
            )
            .m_253136_()
      );
      // Each full-width button below moves down by one button height plus the 8-pixel gap.
      buttonY += buttonHeight + buttonGap;
      this.m_142416_(
         (
               Button.m_253074_(Component.m_237113_("Forgot Password?"), button -> {
                     this.uiMode = "reset";
                     this.statusMessage = "";
                     this.m_232761_();
                  })
                  .m_252987_(centerX, buttonY, inputWidth, buttonHeight)
            )
            .m_253136_()
      );
      buttonY += buttonHeight + buttonGap;
      this.m_142416_(
         (
               Button.m_253074_(
                        Component.m_237113_("← Other Sign-In Options"), button -> {
                           this.uiMode = "main";
                           this.statusMessage = "";
                           this.m_232761_();
                        }
                     )
                     .m_252987_(centerX, buttonY, inputWidth, buttonHeight)
                  )
                  .m_253136_()
      );
   }

   private void handleMicrosoftLogin() {
      // Ignores the click entirely while another request is running.
      if (!this.isLoading) {
         this.isLoading = true;
         this.statusMessage = "Opening browser for Microsoft login...";
         this.statusColor = 16776960;
         // get() blocks this worker until the helper's result is ready, which is why it runs off
         // the calling thread; the result is then handled inside f_96541_.execute.
         Thread oauthThread = new Thread(() -> {
            try {
               OAuthHelper oauthHelper = new OAuthHelper();
               OAuthHelper.OAuthResult result = oauthHelper.startMicrosoftOAuth().get();
               this.f_96541_.execute(() -> {
                  // On success isLoading stays true; processMicrosoftAuthResult clears it once
                  // validation ends.
                  if (result.success) {
                     this.processMicrosoftAuthResult(result);
                  } else {
                     this.isLoading = false;
                     this.statusMessage = "Microsoft login failed: " + result.error;
                     this.statusColor = 16711680;
                  }
               });
            } catch (Exception e) {
               System.err.println("[Tunnely] OAuth error: " + e.getMessage());
               e.printStackTrace();
               this.f_96541_.execute(() -> {
                  this.isLoading = false;
                  this.statusMessage = "OAuth failed: " + e.getMessage();
                  this.statusColor = 16711680;
               });
            }
         }, "Tunnely-OAuth");
         oauthThread.start();
      }
   }

   private void processMicrosoftAuthResult(OAuthHelper.OAuthResult oauthResult) {
      this.statusMessage = "Validating Microsoft account...";
      this.statusColor = 16776960;
      Thread validateThread = new Thread(() -> {
         SupabaseClient client = new SupabaseClient();
         SupabaseClient.AuthResult authResult;
         // isAuthCode picks the exchange: an authorization code is traded together with the fixed
         // redirect URI below, otherwise the token goes straight to signInWithOAuth.
         if (oauthResult.isAuthCode) {
            String redirectUri = "http://localhost:54321/auth/callback";
            authResult = client.exchangeCodeForToken(oauthResult.token, redirectUri);
         } else {
            authResult = client.signInWithOAuth(oauthResult.token);
         }

         this.f_96541_.execute(() -> {
            // isLoading is cleared before the terms check, so the terms detour runs with no
            // request marked in flight.
            this.isLoading = false;
            if (authResult.success) {
               TunnelConfig config = TunnelConfig.getInstance();
               String currentTosVersion = this.getTosVersionFromResource();
               // When acceptance is required, TermsOfServiceScreen gets this screen as parent and
               // a callback that reopens this screen and only then completes the login with the
               // same userId.
               if (config.needsTosAcceptance(currentTosVersion)) {
                  this.statusMessage = "You must accept our Terms of Service";
                  this.statusColor = 16776960;
                  this.f_96541_.m_91152_(new TermsOfServiceScreen(this, () -> {
                     this.f_96541_.m_91152_(this);
                     this.completeOAuthLogin(authResult.userId);
                  }));
               } else {
                  this.recordTosToDatabase();
                  this.completeOAuthLogin(authResult.userId);
               }
            } else {
               // Concatenating with an empty string turns a null error into the text null instead
               // of throwing.
               this.statusMessage = "" + authResult.error;
               this.statusColor = 16711680;
            }
         });
      }, "Tunnely-ValidateOAuth");
      validateThread.start();
   }

   /**
    * Shared by both Microsoft branches; the status set here is replaced at once by
    * createProfileAndReturn, which decides the next screen.
    */
   private void completeOAuthLogin(String userId) {
      this.statusMessage = "Completing login...";
      this.statusColor = 16776960;
      this.recordTosToDatabase();
      this.createProfileAndReturn(userId);
   }

   private void handleLogin() {
      if (this.isLoading) return;
      // The email is trimmed but the password is taken exactly as typed, so spaces in a password
      // are kept.
      String email = this.emailBox.m_94155_().trim();
      String password = this.passwordBox.m_94155_();
      if (email.isEmpty() || password.isEmpty()) {
         this.statusMessage = "Please enter email and password";
         this.statusColor = 16711680;
         return;
      }
      TunnelConfig config = TunnelConfig.getInstance();
      String currentTosVersion = this.getTosVersionFromResource();
      if (config.needsTosAcceptance(currentTosVersion)) {
         this.statusMessage = "You must accept the Terms of Service to continue";
         this.statusColor = 16776960;
         // email and password are captured at click time, so the callback logs in with those
         // values even after the terms screen has been shown.
         this.f_96541_.m_91152_(new TermsOfServiceScreen(this, () -> {
            this.f_96541_.m_91152_(this);
            this.proceedWithLogin(email, password);
         }));
         return;
      }
      this.proceedWithLogin(email, password);
   }

   private void proceedWithLogin(String email, String password) {
      this.isLoading = true;
      this.statusMessage = "Logging in...";
      this.statusColor = 16776960;
      Thread loginThread = new Thread(() -> {
         // The blocking login runs on this worker; on success the terms acceptance is recorded and
         // the profile lookup decides the next screen.
         SupabaseClient.AuthResult result = TunnelManager.getInstance().login(email, password);
         this.f_96541_.execute(() -> {
            this.isLoading = false;
            if (result.success) {
               this.recordTosToDatabase();
               this.createProfileAndReturn(result.userId);
            } else {
               this.statusMessage = "" + result.error;
               this.statusColor = 16711680;
            }
         });
      }, "Tunnely-Login");
      loginThread.start();
   }

   private void recordTosToDatabase() {
      TunnelConfig config = TunnelConfig.getInstance();
      String tosVersion = config.getAcceptedTosVersion();
      // Nothing is recorded when no version has been accepted; the outcome is only printed, never
      // shown on screen or fed back into the login flow.
      if (tosVersion != null && !tosVersion.isEmpty()) {
         Thread recordThread = new Thread(() -> {
            try {
               SupabaseClient client = new SupabaseClient();
               boolean recorded = client.recordTosAcceptance(tosVersion);
               if (recorded) {
                  System.out.println("[Tunnely] TOS acceptance logged to database");
               } else {
                  System.err.println("[Tunnely] Failed to log TOS acceptance to database");
               }
            } catch (Exception e) {
               System.err.println("[Tunnely] Error logging TOS to database: " + e.getMessage());
            }
         }, "Tunnely-RecordTOS");
         recordThread.start();
      }
   }

   private void createProfileAndReturn(String userId) {
      this.statusMessage = "§aLogin successful! Loading profile...";
      this.statusColor = 65280;
      Thread profileThread = new Thread(() -> {
         try {
            // Waits 500 ms before asking for the profile.
            Thread.sleep(500L);
            SupabaseClient client = new SupabaseClient();
            JsonObject profile = client.getOwnProfile();
            // A profile with minecraft_name counts as complete; a null profile, one without that
            // key, or any exception sends the user to UsernameSelectionScreen with true instead.
            if (profile != null && profile.has("minecraft_name")) {
               String username = profile.get("minecraft_name").getAsString();
               System.out.println("[Tunnely UI] Profile found with username: " + username);
               this.f_96541_.execute(() -> {
                  // A second 500 ms wait runs on its own thread, started from the posted callback,
                  // so the success message stays up for at least one second in total before
                  // TunnelyMainScreen opens.
                  Thread returnThread = new Thread(() -> {
                     try {
                        Thread.sleep(500L);
                        this.f_96541_.execute(() -> this.f_96541_.m_91152_(new TunnelyMainScreen(this.parent)));
                     } catch (InterruptedException e1) {
                        e1.printStackTrace();
                     }
                  });
                  returnThread.start();
               });
            } else {
               System.out.println("[Tunnely UI] No username found, prompting for username selection");
               this.f_96541_.execute(() -> this.f_96541_.m_91152_(new UsernameSelectionScreen(this.parent, true)));
            }
         } catch (Exception e) {
            System.err.println("[Tunnely] Error checking profile: " + e.getMessage());
            e.printStackTrace();
            this.f_96541_.execute(() -> this.f_96541_.m_91152_(new UsernameSelectionScreen(this.parent, true)));
         }
      }, "Tunnely-CheckProfile");
      profileThread.start();
   }

   private void handleRegister() {
      if (!this.isLoading) {
         String email = this.emailBox.m_94155_().trim();
         String password = this.passwordBox.m_94155_();
         if (!email.isEmpty() && !password.isEmpty()) {
            // The 6-character minimum is checked locally before any network call; a 5-character
            // password stops here.
            if (password.length() < 6) {
               this.statusMessage = "Password must be at least 6 characters";
               this.statusColor = 16711680;
            } else {
               TunnelConfig config = TunnelConfig.getInstance();
               String currentTosVersion = this.getTosVersionFromResource();
               if (config.needsTosAcceptance(currentTosVersion)) {
                  // Unlike the login path, this callback does not reopen this screen itself;
                  // proceedWithRegistration does that when needed.
                  this.f_96541_.m_91152_(new TermsOfServiceScreen(this, () -> this.proceedWithRegistration(email, password)));
               } else {
                  this.proceedWithRegistration(email, password);
               }
            }
         } else {
            this.statusMessage = "Please enter email and password";
            this.statusColor = 16711680;
         }
      }
   }

   private void proceedWithRegistration(String email, String password) {
      // Reached directly or from the terms callback; only when f_96541_.f_91080_ differs from this
      // screen is m_91152_ called with this before the request starts.
      if (this.f_96541_.f_91080_ != this) {
         this.f_96541_.m_91152_(this);
      }
      this.isLoading = true;
      this.statusMessage = "Registering...";
      this.statusColor = 16776960;
      Thread registerThread = new Thread(() -> {
         // Falls back to the name Player when f_96541_.f_91074_ is null.
         String minecraftName = "Player";
         if (this.f_96541_.f_91074_ != null) {
            minecraftName = this.f_96541_.f_91074_.m_7755_().getString();
         }

         SupabaseClient.AuthResult result = TunnelManager.getInstance().register(email, password, minecraftName);
         this.f_96541_.execute(() -> {
            this.isLoading = false;
            if (result.success) {
               // Registration does not go on to the profile lookup; the user stays on this form
               // after the success message.
               this.recordTosToDatabase();
               this.statusMessage = "Registration successful! Please check your email to verify.";
               this.statusColor = 65280;
               this.passwordBox.m_94144_("");
            } else {
               this.statusMessage = "" + result.error;
               this.statusColor = 16711680;
            }
         });
      }, "Tunnely-Register");
      registerThread.start();
   }

   private void initPasswordResetForm() {
      int inputWidth = Math.min(300, this.f_96543_ - 60);
      int inputHeight = 20;
      int centerX = this.f_96543_ / 2 - inputWidth / 2;
      // 20 pixels taller than in the email form, leaving room for the second subtitle line
      // m_88315_ draws at titleY+40.
      int titleHeight = 80;
      int labelHeight = 12;
      int labelGap = 12;
      int buttonHeight = 20;
      int buttonGap = 8;
      int bottomMargin = 30;
      int statusMargin = 60;
      // Sums to 100; availableHeight is the height minus 170, so on height 240 it is 70 and startY
      // becomes 90, while on height 480 it is 310 and startY is 80+(310-100)/2=185.
      int totalFormHeight = labelHeight
         + labelGap
         + inputHeight
         + buttonGap
         + buttonHeight
         + buttonGap
         + buttonHeight;
      int availableHeight = this.f_96544_ - titleHeight - bottomMargin - statusMargin;
      int startY;
      if (totalFormHeight > availableHeight) {
         startY = titleHeight + 10;
      } else {
         startY = titleHeight + (availableHeight - totalFormHeight) / 2;
      }

      int emailLabelY = startY;
      int emailInputY = emailLabelY + labelHeight + labelGap;
      // Replaces emailBox with a fresh box, so handlePasswordReset reads this form's field rather
      // than the login form's.
      this.emailBox = new EditBox(this.f_96547_, centerX, emailInputY, inputWidth, inputHeight, Component.m_237113_("Email"));
      this.emailBox.m_94199_(100);
      this.emailBox.m_257771_(Component.m_237113_("Enter your email"));
      this.m_142416_(this.emailBox);
      int buttonY = emailInputY + inputHeight + buttonGap;
      this.m_142416_(
         (
               Button.m_253074_(Component.m_237113_("Send Reset Email"), button -> this.handlePasswordReset())
                  .m_252987_(centerX, buttonY, inputWidth, buttonHeight)
            )
            .m_253136_()
      );
      buttonY += buttonHeight + buttonGap;
      this.m_142416_(
         (
               Button.m_253074_(
                        Component.m_237113_("← Back to Login"), button -> {
                           this.uiMode = "email";
                           this.statusMessage = "";
                           this.m_232761_();
                        }
                     )
                     .m_252987_(centerX, buttonY, inputWidth, buttonHeight)
                  )
                  .m_253136_()
      );
      // Only emailLabelY is stored in the field, since reset mode draws just the Email label.
      this.emailLabelY = emailLabelY;
   }

   private void handlePasswordReset() {
      if (!this.isLoading) {
         String email = this.emailBox.m_94155_().trim();
         if (email.isEmpty()) {
            this.statusMessage = "Please enter your email address";
            this.statusColor = 16711680;
         } else if (email.contains("@") && email.contains(".")) {
            this.isLoading = true;
            this.statusMessage = "Sending password reset email...";
            this.statusColor = 16776960;
            Thread resetThread = new Thread(() -> {
               SupabaseClient client = new SupabaseClient();
               boolean success = client.requestPasswordReset(email);
               this.f_96541_.execute(() -> {
                  this.isLoading = false;
                  if (success) {
                     this.statusMessage = "§aPassword reset email sent! Check your inbox.";
                     this.statusColor = 65280;
                     this.emailBox.m_94144_("");
                     // Return to the email form after a short delay
                     Thread redirectThread = new Thread(() -> {
                        try {
                           // After 3000 ms the posted callback switches to the email form with the
                           // same steps the Back to Login button performs.
                           Thread.sleep(3000L);
                           this.f_96541_.execute(() -> {
                              this.uiMode = "email";
                              this.statusMessage = "";
                              this.m_232761_();
                           });
                        } catch (InterruptedException e) {
                           e.printStackTrace();
                        }
                     }, "Tunnely-ResetRedirect");
                     redirectThread.start();
                  } else {
                     this.statusMessage = "Failed to send reset email. Please try again.";
                     this.statusColor = 16711680;
                  }
               });
            }, "Tunnely-PasswordReset");
            resetThread.start();
         } else {
            this.statusMessage = "Please enter a valid email address";
            this.statusColor = 16711680;
         }
      }
   }

   private String getTosVersionFromResource() {
      // Every failure falls back to 1.0.0: a missing resource, a file without a version key, or a
      // parse error or non-object root caught below; try-with-resources closes the reader along
      // with the stream.
      try {
         InputStream stream = this.getClass().getResourceAsStream("/terms-of-service.json");
         if (stream == null) {
            return "1.0.0";
         } else {
            try (InputStreamReader reader = new InputStreamReader(stream)) {
               JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
               return json.has("version") ? json.get("version").getAsString() : "1.0.0";
            }
         }
      } catch (Exception e) {
         System.err.println("[Tunnely] Error reading TOS version: " + e.getMessage());
         return "1.0.0";
      }
   }

   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // m_280273_ and super.m_88315_ run first, so the text below is drawn after them.
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      int titleY = 30;
      graphics.m_280137_(this.f_96547_, "§6§lTunnely", this.f_96543_ / 2, titleY, 16777215);
      if (this.uiMode.equals("main")) {
         graphics.m_280137_(this.f_96547_, "§fChoose your sign-in method", this.f_96543_ / 2, titleY + 25, 11184810);
         int availableHeight = this.f_96544_ - 120;
         int totalContentHeight = 170;
         // Same formula as initMainMenu; dividerY at startY+45 falls between the first button,
         // ending at startY+30, and the second, starting at startY+70.
         int startY = 70 + Math.max(10, (availableHeight - totalContentHeight) / 2);
         int dividerY = startY + 45;
         // dividerWidth is at most 100, and the two rules stop 25 pixels short of the center on
         // each side to leave room for OR, drawn 4 pixels above dividerY.
         int dividerWidth = Math.min(100, (this.f_96543_ - 40) / 3);
         int centerX = this.f_96543_ / 2;
         graphics.m_280509_(centerX - dividerWidth, dividerY, centerX - 25, dividerY + 1, -10066330);
         graphics.m_280509_(centerX + 25, dividerY, centerX + dividerWidth, dividerY + 1, -10066330);
         graphics.m_280137_(this.f_96547_, "§7OR", centerX, dividerY - 4, 8947848);
         graphics.m_280137_(
            this.f_96547_, "§7New users will be registered automatically", this.f_96543_ / 2, this.f_96544_ - 50, 8947848
         );
      } else if (this.uiMode.equals("email")) {
         graphics.m_280137_(this.f_96547_, "§fSign in with Email & Password", this.f_96543_ / 2, titleY + 25, 11184810);
         int inputWidth = Math.min(300, this.f_96543_ - 60);
         int centerX = this.f_96543_ / 2 - inputWidth / 2;
         // Relies on emailLabelY and passwordLabelY having been set when this mode's form was
         // built.
         graphics.m_280488_(this.f_96547_, "§fEmail:", centerX, this.emailLabelY, 16777215);
         graphics.m_280488_(this.f_96547_, "§fPassword:", centerX, this.passwordLabelY, 16777215);
      } else if (this.uiMode.equals("reset")) {
         graphics.m_280137_(this.f_96547_, "§6Reset Your Password", this.f_96543_ / 2, titleY + 25, 16777215);
         graphics.m_280137_(
            this.f_96547_, "§7Enter your email to receive a reset link", this.f_96543_ / 2, titleY + 40, 8947848
         );
         int inputWidth = Math.min(300, this.f_96543_ - 60);
         int centerX = this.f_96543_ / 2 - inputWidth / 2;
         graphics.m_280488_(this.f_96547_, "§fEmail:", centerX, this.emailLabelY, 16777215);
      }

      if (!this.statusMessage.isEmpty()) {
         int statusY = this.f_96544_ - 45;
         int maxWidth = this.f_96543_ - 60;
         // Wrapping only starts when the whole message is wider than the screen width minus 60.
         if (this.f_96547_.m_92895_(this.statusMessage) > maxWidth) {
            // Wrap long status messages word by word
            String[] words = this.statusMessage.split(" ");
            StringBuilder line = new StringBuilder();
            int yOffset = 0;

            for (String word : words) {
               // Greedy word wrap: each word is appended while the line fits; otherwise the
               // current line is drawn and the word starts the next line, 10 pixels lower. A first
               // word wider than maxWidth draws an empty line at statusY and moves down one row.
               String testLine = line.length() > 0 ? line + " " + word : word;
               if (this.f_96547_.m_92895_(testLine) > maxWidth) {
                  graphics.m_280137_(this.f_96547_, line.toString(), this.f_96543_ / 2, statusY + yOffset, this.statusColor);
                  line = new StringBuilder(word);
                  yOffset += 10;
               } else {
                  line = new StringBuilder(testLine);
               }
            }

            // The last line is never drawn inside the loop, so it is flushed here.
            if (line.length() > 0) {
               graphics.m_280137_(this.f_96547_, line.toString(), this.f_96543_ / 2, statusY + yOffset, this.statusColor);
            }
         } else {
            graphics.m_280137_(this.f_96547_, this.statusMessage, this.f_96543_ / 2, statusY, this.statusColor);
         }
      }

      if (this.isLoading) {
         // Drawn for the whole time a request is marked in flight, below the status area.
         graphics.m_280137_(this.f_96547_, "⏳ Please wait...", this.f_96543_ / 2, this.f_96544_ - 20, 16776960);
      }
   }

   public void m_7379_() {
      // Reopens parent, the same destination as the Back button.
      this.f_96541_.m_91152_(this.parent);
   }

   public boolean m_7043_() {
      return false;
   }
}
