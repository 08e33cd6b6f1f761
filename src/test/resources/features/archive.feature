Feature: Check that the archive is up

  Scenario: The archive answers its home page
    Given The archive exists
    And I have a dataset with id "CL_SP_ASP" in the archive
