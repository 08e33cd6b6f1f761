Feature: Search datasets and count the results

  Scenario Outline: Search by date interval
    When I search for datasets with start date "<start>" and end date "<end>"
    Then I should get a http response code 200
    And I should have <count> result items

    Examples:
      | start                | end                  | count |
      | 2001-02-01T06:00:00Z | 2001-02-01T18:00:00Z | 2     |
      | 2001-02-10T00:00:00Z | 2001-02-20T00:00:00Z | 0     |

  Scenario: Search with an unknown condition
    When I search for datasets using a condition "footprint"
    Then I should get a http response code 400
    And I should get a json error response which matches
      """
      Unknown condition: footprint
      """

  Scenario: Search by experiment and measurement type lists
    When I search for datasets with cluster experiment list "FGM,PEACE"
    And cluster measurement types "Magnetic_Field,Spacecraft_Potential"
    Then I should get a http response code 200
    And I should have 2 result items
